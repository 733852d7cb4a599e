/*
 * Immutable holder for one page of recommendation history events returned by a text search,
 * carrying the search text, page number, page size and total match count beside the events.
 */
package com.welridor.support.tools.server.dao;

import com.welridor.support.tools.server.state.RecommendationHistoryEvent;

import java.util.List;

public class RecommendationHistorySearchResult {
  public static final int DEFAULT_PAGE_SIZE = 20;

  private final List<RecommendationHistoryEvent> historyEvents;
  private final int count;
  private final int page;
  private final int pageSize;
  private final String searchText;

  /**
   * Keeps each argument exactly as passed: the event list is not copied and nothing checks that
   * page, pageSize or count are consistent.
   */
  public RecommendationHistorySearchResult(String searchText, int page,
      int pageSize, int count,
      List<RecommendationHistoryEvent> historyEvents) {
    this.searchText = searchText;
    this.page = page;
    this.pageSize = pageSize;
    this.count = count;
    this.historyEvents = historyEvents;
  }

  public List<RecommendationHistoryEvent> getHistoryEvents() {
    return historyEvents;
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
