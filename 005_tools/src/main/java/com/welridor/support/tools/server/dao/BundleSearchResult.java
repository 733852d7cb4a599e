/*
 * Holds one page of bundle search output together with the text, page number, page size and count
 * it was built from. Every field is final, set once in the constructor and only read afterwards,
 * and DEFAULT_PAGE_SIZE gives a page size of 20.
 */
package com.welridor.support.tools.server.dao;

import com.welridor.support.tools.server.entity.BundleEntity;

import java.util.List;

public class BundleSearchResult {

  public static final int DEFAULT_PAGE_SIZE = 20;

  private final List<BundleEntity> bundles;

  private final int count;

  private final int page;

  private final int pageSize;

  private final String searchText;

  public BundleSearchResult(String searchText, int page, int pageSize, int count, List<BundleEntity> bundles) {
    this.searchText = searchText;
    this.page = page;
    this.pageSize = pageSize;
    this.count = count;
    // The list is stored as passed, not copied, so later changes to it by the caller show through
    // getBundles.
    this.bundles = bundles;
  }

  public List<BundleEntity> getBundles() {
    return bundles;
  }

  public int getCount() {
    return count;
  }

  public int getPage() {
    return page;
  }

  public int getPageSize() {
    return pageSize;
  }

  public String getSearchText() {
    return searchText;
  }
}
