/*
 * Turns a product label, code or tag into a product lookup, using one of several routes: a live
 * QR/Aztec scanner, a camera snapshot or gallery image sent to the cloud vision service for text
 * and logo detection, on-device barcode detection on a picked image, or an NDEF message from an
 * NFC tag. onCreate asks for permissions first, and only when all are granted does it build the
 * vision client, file picker, NFC adapter and result intent, and wire the switch and flash
 * buttons. onResume rebuilds the scanner or camera view from the switch state. Each successful
 * route ends in handleText, which starts the detail screen with the string as the "company" extra.
 * flashOn carries the torch state across view swaps, and image holds the bitmap that getData
 * uploads.
 */
package com.torvozo.slogantag_productscan

import android.Manifest
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.api.client.extensions.android.json.AndroidJsonFactory
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.services.vision.v1.Vision
import com.google.api.services.vision.v1.VisionRequestInitializer
import com.google.api.services.vision.v1.model.AnnotateImageRequest
import com.google.api.services.vision.v1.model.AnnotateImageResponse
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest
import com.google.api.services.vision.v1.model.Feature
import com.google.api.services.vision.v1.model.Image
import com.google.api.services.vision.v1.model.ImageContext
import com.google.zxing.Result
import com.google.zxing.BarcodeFormat
import com.imagepicker.FilePickUtils
import com.imagepicker.LifeCycleCallBackManager
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraUtils
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.SessionType
import com.otaliastudios.cameraview.SizeSelectors
import id.zelory.compressor.Compressor
import kotlinx.android.synthetic.main.activity_main.*
import me.dm7.barcodescanner.zxing.ZXingScannerView

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Arrays

class MainActivity : BaseActivity(), ZXingScannerView.ResultHandler, FilePickUtils.OnFileChoose {

    /**
     * Gate read by handleText: while true, recognised strings are logged but no detail screen is
     * opened.
     */
    private var detected = false

    /**
     * Rebuilt from scratch on every setScannerView call, so a reference held elsewhere can point
     * to a view that is no longer shown.
     */
    var mScannerView: ZXingScannerView? = null

    var cameraView: CameraView? = null
    var vision: Vision? = null
    /**
     * Assigned only inside the all-permissions-granted branch; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lifeCycleCallBackManager: LifeCycleCallBackManager
    /**
     * Written just before processText runs (snapshot callback or gallery pick), because getData
     * reads this field rather than taking a parameter.
     */
    var image: Bitmap? = null
    /**
     * Intended torch state, applied to each newly built scanner or camera view so that toggling
     * the switch keeps the torch as the user left it.
     */
    var flashOn = false
    var mNfcAdapter: NfcAdapter? = null
    /**
     * Built once; each handleText call overwrites its "company" extra before starting it again.
     */
    var openResult: Intent? = null
    /**
     * Delimiters around a product code in recognised text; for example, "Item -(X9)- sale" yields
     * "X9".
     */
    val startText = "-("
    val endText = ")-"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFrame(R.layout.activity_main)

        // The setup below runs only if all four permissions are granted; any denial shows a toast
        // and closes the activity.
        Dexter.withActivity(this)
            .withPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report!!.areAllPermissionsGranted()) {
                        val builder = Vision.Builder(NetHttpTransport(), AndroidJsonFactory(), null)
                        // The request initializer attaches the key to every call made through this
                        // client.
                        builder.setVisionRequestInitializer(VisionRequestInitializer("YOUR_API_KEY"))
                        vision = builder.build()
                        LocationUtil(this@MainActivity, this@MainActivity)

                        val filePickUtils = FilePickUtils(this@MainActivity, this@MainActivity)
                        lifeCycleCallBackManager = filePickUtils.callBackManager

                        mNfcAdapter = NfcAdapter.getDefaultAdapter(this@MainActivity)

                        openResult = Intent(this@MainActivity, ProductDetailActivity::class.java)
                        // The launch intent is handled here so that a tag which started the
                        // activity is read; this must follow the openResult assignment because
                        // handleText dereferences it.
                        handleIntent(intent)

                        open_gallery.setOnClickListener {
                            filePickUtils.requestImageGallery(111, false, false)
                        }

                        switch1.visibility = View.VISIBLE
                        // Checked selects the live barcode scanner, unchecked selects the snapshot
                        // camera; each switch tears down the other view.
                        switch1.setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked) {
                                setScannerView()
                            } else {
                                setCameraView()
                            }
                        }

                        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                            flash.setOnClickListener {
                                // flashOn is flipped first. The scanner branch relies on
                                // toggleFlash flipping its own state, while the camera branch sets
                                // TORCH or OFF explicitly from flashOn.
                                flashOn = !flashOn
                                if (switch1.isChecked) {
                                    mScannerView?.toggleFlash()
                                } else {
                                    if (flashOn) {
                                        cameraView?.flash = Flash.TORCH
                                    } else {
                                        cameraView?.flash = Flash.OFF
                                    }
                                }

                                // The icon shows what the next tap will do: the "off" icon while
                                // the torch is on.
                                if (flashOn) {
                                    flash.setImageResource(R.drawable.ic_flash_off)
                                } else {
                                    flash.setImageResource(R.drawable.ic_flash_on)
                                }
                            }
                        } else {
                            flash.visibility = View.GONE
                        }
                    } else {
                        Toast.makeText(this@MainActivity, "Please grant all permissions", Toast.LENGTH_LONG).show()
                        finish()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {

                }
            })
            .check()
    }

    /**
     * Stops, but does not destroy, the camera view, clears the frame, hides the capture button and
     * starts a fresh scanner limited to QR and Aztec codes with the current flash state.
     */
    fun setScannerView() {
        cameraView?.apply {
            if (isStarted) {
                stop()
            }
        }

        content_frame?.removeAllViews()
        click_image.visibility = View.INVISIBLE
        val listFormat = ArrayList<BarcodeFormat>()
        listFormat.add(BarcodeFormat.QR_CODE)
        listFormat.add(BarcodeFormat.AZTEC)
        mScannerView = ZXingScannerView(this)
        mScannerView!!.setFormats(listFormat)
        mScannerView!!.setSquareViewFinder(true)
        mScannerView!!.flash = flashOn
        content_frame.addView(mScannerView)
        initiateScanner()
    }

    /**
     * Stops the scanner and clears the frame, then builds and starts a new picture-mode
     * CameraView; the capture button either starts the camera or, if it is already running, takes
     * a snapshot.
     */
    fun setCameraView() {
        mScannerView?.stopCamera()
        content_frame?.removeAllViews()

        click_image.setOnClickListener {
            cameraView?.apply {
                if (isStarted) {
                    captureSnapshot()
                } else {
                    start()
                }
            }
        }
        click_image.visibility = View.VISIBLE
        // The view being replaced is released, and the new one keeps the torch as the button set it.
        cameraView?.destroy()
        cameraView = CameraView(this)
        cameraView!!.flash = if (flashOn) Flash.TORCH else Flash.OFF
        cameraView!!.sessionType = SessionType.PICTURE
        cameraView!!.jpegQuality = 80
        // With the smallest supported size and quality 80 the snapshot stays small; getData later
        // re-encodes the decoded bitmap as JPEG at quality 90.
        cameraView!!.pictureSize = SizeSelectors.smallest()
        cameraView!!.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(jpeg: ByteArray?) {
                super.onPictureTaken(jpeg)

                // Decoding is asynchronous, so image is set inside the callback, before
                // processText reads it.
                CameraUtils.decodeBitmap(jpeg) { bitmap ->
                    image = bitmap
                    processText()
                }
            }
        })
        content_frame?.addView(cameraView)
        cameraView?.start()
    }

    private fun initiateScanner() {
        // Decoded results are delivered to handleResult.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
    }

    /**
     * Requests text and logo detection, then tries in order: a "#" code, a code between startText
     * and endText, the whole text in the "text" flavor, and finally the logo. Any exception while
     * reading the text, such as an empty annotation list, falls back to processLogo with the same
     * responses.
     */
    fun processText() {
        getData(arrayOf("TEXT_DETECTION", "LOGO_DETECTION")) { it ->
            if (it != null && it.isNotEmpty()) {
                try {
                    // In a text detection result the first annotation carries the full detected
                    // text, and later ones carry single words.
                    val text = it[0].textAnnotations[0]
                    val textDesc = text.description
                    Log.d("text", textDesc)
                    if (textDesc.contains("#")) {
                        // Takes the text after the first "#" up to the next space or line break.
                        // For example, "Buy #AB12 now" gives "AB12".
                        val productCode = textDesc.substringAfter("#").takeWhile { !it.isWhitespace() }
                        handleText(productCode.trim())
                    } else if (textDesc.contains(startText, true) && textDesc.contains(endText, true)) {
                        val productCode = textDesc.substringAfter(startText).substringBefore(endText)
                        handleText(productCode.trim())
                    } else if (BuildConfig.FLAVOR == "text") {
                        handleText(textDesc.trim())
                    } else {
                        processLogo(it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    processLogo(it)
                }
            } else {
                processLogo(it)
            }
        }
    }

    /**
     * Uses the description of the first logo of the first response. A null response, an empty list
     * or a missing logo list throws, which is caught and reported as "No logo detected".
     */
    private fun processLogo(it: List<AnnotateImageResponse>?) {
        try {
            val logo = it!![0].logoAnnotations[0]
            val description = logo.description
            Log.d("logo", description)
            Toast.makeText(this, description, Toast.LENGTH_SHORT).show()
            handleText(description)
        } catch (e: Exception) {
            Toast.makeText(this, "No logo detected", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * Shows a non-cancelable dialog, and on a background thread JPEG-encodes image, base64-packs
     * it, adds one Feature per type string and sends a single-image batch synchronously. The
     * dialog is dismissed and onResponse called back on the UI thread. If vision is null the
     * response is null, so processText passes null to processLogo, which reports no logo.
     */
    fun getData(types: Array<String>, onResponse: (List<AnnotateImageResponse>?) -> Unit) {
        val progressDialog = ProgressDialog(this@MainActivity)
        progressDialog.setMessage("Loading...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        AsyncTask.execute {
            try {
                val stream = ByteArrayOutputStream()
                // If image is null nothing is written, and the request goes out with empty
                // content.
                image?.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                val jpegBytes = stream.toByteArray()

                val base64EncodedImage = Image()
                base64EncodedImage.encodeContent(jpegBytes)

                val list = ArrayList<Feature>()
                for (type in types) {
                    val feature = Feature()
                    feature.setType(type)
                    list.add(feature)
                }

                val annotateImageRequest = AnnotateImageRequest()
                annotateImageRequest.setImage(base64EncodedImage)
                if (BuildConfig.FLAVOR == "text") {
                    // Language hints for English and Hindi are sent only in the "text" flavor.
                    annotateImageRequest.setImageContext(ImageContext().setLanguageHints(mutableListOf("en", "hi")))
                }
                annotateImageRequest.setFeatures(list)

                val batchAnnotateImagesRequest = BatchAnnotateImagesRequest()
                batchAnnotateImagesRequest.setRequests(listOf<AnnotateImageRequest>(annotateImageRequest))

                val response = vision?.images()?.annotate(batchAnnotateImagesRequest)?.execute()

                this@MainActivity.runOnUiThread {
                    progressDialog.dismiss()
                    onResponse.invoke(response?.responses)
                }
            } catch (e: Exception) {
                Log.d("ERROR", e.message)
                // On failure the dialog is closed and the user told. onResponse is never called, so
                // nothing else follows the failed request.
                this@MainActivity.runOnUiThread {
                    progressDialog.dismiss()
                    Toast.makeText(this@MainActivity, "Unable to read image, please try again", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * The live scanner delivers each decoded QR/Aztec string here.
     */
    override fun handleResult(result: Result) {
        handleText(result.text)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The file picker needs both permission and activity results forwarded to complete a pick.
        lifeCycleCallBackManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        lifeCycleCallBackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The picked file is compressed to a bitmap. In camera mode it goes through cloud text/logo
     * recognition. In scanner mode an on-device detector with default formats reads it, and every
     * barcode found is passed to handleText, so two barcodes start the detail screen twice. Any
     * exception, including a null path, ends in a toast.
     */
    override fun onFileChoose(path: String?, requestCode: Int) {
        try {
            val bitmap = Compressor(this).compressToBitmap(File(path))

            if (!switch1.isChecked) {
                image = bitmap
                processText()
            } else {
                val imageFrame = Frame.Builder().setBitmap(bitmap).build()
                val barcodeDetector = BarcodeDetector.Builder(this).build()
                val barcodes = barcodeDetector.detect(imageFrame)
                if (barcodeDetector.isOperational) {
                    if (barcodes != null && barcodes.size() > 0) {
                        for (index in 0..barcodes.size() - 1) {
                            Log.d("DECODE", "Value: " + barcodes.valueAt(index).rawValue + "----" + barcodes.valueAt(index).displayValue)
                            val result = barcodes.valueAt(index).rawValue
                            handleText(result)
                        }
                    } else {
                        Log.e("DECODE", "SparseArray null or empty")
                    }
                } else {
                    Toast.makeText(this, "Detector not functional", Toast.LENGTH_SHORT).show()
                }
                // The detector is released on every path that reaches this line, including when it
                // is not operational.
                barcodeDetector.release()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to fetch image, please use some other image picker", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Handle all of our received NFC intents in this activity.
        val techDetected = IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)
        val ndefDetected = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        val tagDetected = IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)

        val nfcIntentFilter = arrayOf(techDetected, tagDetected, ndefDetected)

        val pendingIntent = PendingIntent.getActivity(this, 0,
                Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0)
        if (mNfcAdapter != null)
            mNfcAdapter!!.enableForegroundDispatch(this, pendingIntent, nfcIntentFilter, null)

        // Views are rebuilt on every resume because onPause stopped both cameras.
        if (switch1.isChecked) {
            setScannerView()
        } else {
            setCameraView()
        }
    }

    override fun onPause() {
        super.onPause()
        if (mNfcAdapter != null)
            // Foreground dispatch is only allowed while resumed, so it is turned off here,
            // matching the enable in onResume.
            mNfcAdapter!!.disableForegroundDispatch(this)

        mScannerView?.stopCamera()

        cameraView?.apply {
            if (isStarted) {
                stop()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the camera view's resources; the scanner was already stopped in onPause.
        cameraView?.destroy()
    }

    private fun handleText(company: String) {
        Log.e("text", company)
        // A null openResult (permissions not yet granted) would throw here.
        if (!detected) {
            openResult!!.putExtra("company", company.trim())
            startActivity(openResult)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // Tags captured by foreground dispatch arrive here while the activity is already running.
        handleIntent(intent!!)
    }

    fun handleIntent(i: Intent) {
        val action = i.action
        // Only NDEF intents are read; tech- and tag-discovered intents match the filters but are
        // ignored here.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val parcelables = i.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            // Only the first record of the first message is used; any others are ignored.
            val inNdefMessage = parcelables!![0] as NdefMessage
            val inNdefRecords = inNdefMessage.records
            val ndefRecord_0 = inNdefRecords[0]

            // A MIME record's payload is the text itself, in UTF-8. A well-known text record's
            // payload starts with a status byte (bit 7: UTF-16, bits 0-5: length of the language
            // code that follows), which is skipped with the language code.
            val payload = ndefRecord_0.payload
            val text = ndefRecord_0.tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord_0.type, NdefRecord.RTD_TEXT)
            val status = if (text) payload[0].toInt() else 0
            // For a text record with payload 0x02 'e' 'n' 'H' 'i', status is 2, skip is 1 + 2 = 3,
            // and the text is "Hi" in UTF-8. For a MIME record, skip is 0 and the whole payload is
            // decoded.
            val skip = if (text) 1 + (status and 0x3F) else 0
            val inMessage = String(payload, skip, payload.size - skip, if ((status and 0x80) != 0) Charsets.UTF_16 else Charsets.UTF_8)
            handleText(inMessage)
        }
    }
}
