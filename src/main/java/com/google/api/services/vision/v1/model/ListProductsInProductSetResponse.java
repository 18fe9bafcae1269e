/*
 * Holds one JSON response made of a page token string and a list of Product entries. GenericJson
 * binds each @Key field to the JSON key of the same name, and the setters return this so calls can
 * be chained.
 */
package com.google.api.services.vision.v1.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

@SuppressWarnings("javadoc")
public final class ListProductsInProductSetResponse extends GenericJson {

  @Key
  private String nextPageToken;
  public String getNextPageToken() {
    return nextPageToken;
  }

  public ListProductsInProductSetResponse setNextPageToken(String nextPageToken) {
    this.nextPageToken = nextPageToken;
    return this;
  }

  @Key
  private List<Product> products;
  public List<Product> getProducts() {
    return products;
  }

  public ListProductsInProductSetResponse setProducts(List<Product> products) {
    this.products = products;
    return this;
  }

  /**
   * Narrows the inherited return type so chained calls keep this class.
   */
  @Override
  public ListProductsInProductSetResponse set(String fieldName, Object value) {
    return (ListProductsInProductSetResponse) super.set(fieldName, value);
  }

  @Override
  public ListProductsInProductSetResponse clone() {
    return (ListProductsInProductSetResponse) super.clone();
  }

}
