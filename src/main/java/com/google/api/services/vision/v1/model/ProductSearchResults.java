/*
 * Models a JSON object with a time string and two lists, one of GroupedResult and one of Result
 * entries. GenericJson binds each @Key field to the key of the same name, the setters return this
 * for chaining, and set and clone are overridden only to return this type.
 */
package com.google.api.services.vision.v1.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Data;
import com.google.api.client.util.Key;

import java.util.List;

@SuppressWarnings("javadoc")
public final class ProductSearchResults extends GenericJson {

  @Key
  private String indexTime;
  public String getIndexTime() {
    return indexTime;
  }

  public ProductSearchResults setIndexTime(String indexTime) {
    this.indexTime = indexTime;
    return this;
  }

  @Key
  private List<GroupedResult> productGroupedResults;
  static {

    // The null marker for GroupedResult is built when this class loads and then dropped, so the
    // call only keeps that element type referenced from here.
    Data.nullOf(GroupedResult.class);
  }
  public List<GroupedResult> getProductGroupedResults() {
    return productGroupedResults;
  }

  public ProductSearchResults setProductGroupedResults(List<GroupedResult> productGroupedResults) {
    this.productGroupedResults = productGroupedResults;
    return this;
  }

  @Key
  private List<Result> results;
  public List<Result> getResults() {
    return results;
  }

  public ProductSearchResults setResults(List<Result> results) {
    this.results = results;
    return this;
  }

  @Override
  public ProductSearchResults set(String fieldName, Object value) {
    return (ProductSearchResults) super.set(fieldName, value);
  }

  @Override
  public ProductSearchResults clone() {
    return (ProductSearchResults) super.clone();
  }

}
