package com.torvozo.slogantag_productscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    static ProductDetailActivity open(String company) throws Exception {
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().putExtra("company", company)).setup().get();
        Host.await(() -> detail.findViewById(R.id.product_checkout) != null || detail.isFinishing());
        return detail;
    }

    @Test
    public void showsTheProductInsideItsArea() throws Exception {
        Host.location(48.8580, 2.2950, "Paris", "France", true);
        ProductDetailActivity detail = open("ACME");
        System.out.println(Host.screen(detail));
        assertEquals("Buy now - 31-12-2027", ((Button) detail.findViewById(R.id.product_checkout)).getText().toString());
    }
}
