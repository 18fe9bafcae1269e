/*
 * Models a JSON object with a name, a uri string and a list of BoundingPoly shapes, each field
 * bound by @Key to the key of the same name. The setters chain by returning this, and set and
 * clone return this type instead of GenericJson.
 */
package com.google.api.services.vision.v1.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

@SuppressWarnings("javadoc")
public final class ReferenceImage extends GenericJson {

  @Key
  private List<BoundingPoly> boundingPolys;
  static {

    // Runs once at class load, and the null marker it returns is discarded.
    Data.nullOf(BoundingPoly.class);
  }
  public List<BoundingPoly> getBoundingPolys() {
    return boundingPolys;
  }

  public ReferenceImage setBoundingPolys(List<BoundingPoly> boundingPolys) {
    this.boundingPolys = boundingPolys;
    return this;
  }

  @Key
  private String name;
  public String getName() {
    return name;
  }

  public ReferenceImage setName(String name) {
    this.name = name;
    return this;
  }

  @Key
  private String uri;
  public String getUri() {
    return uri;
  }

  public ReferenceImage setUri(String uri) {
    this.uri = uri;
    return this;
  }

  @Override
  public ReferenceImage set(String fieldName, Object value) {
    return (ReferenceImage) super.set(fieldName, value);
  }

  @Override
  public ReferenceImage clone() {
    return (ReferenceImage) super.clone();
  }

}
