/*
 * Paged report of bundle entries for one context, with paging metadata that Jackson writes under
 * meta using the keys currentPage, pageSize, totalMatched and filter. The context is fixed at
 * construction and its field is marked for Jackson to ignore.
 */
package com.welridor.support.tools.server.state;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class Report {
    @JsonIgnore
    private final ContextInfo context;
    private List<BundleInfo> bundles;
    @JsonProperty("meta")
    private Metadata metadata;

    public Report(ContextInfo context) {
        this.context = context;
        // Metadata is created here so updateMetadata can run on a new report; bundles stay null
        // until setBundles.
        this.metadata = new Metadata();
    }

    public ContextInfo getContext() {
        return context;
    }

    public List<BundleInfo> getBundles() {
        return bundles;
    }

    public void setBundles(List<BundleInfo> bundles) {
        this.bundles = bundles;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Overwrites all four paging values together; matchedCount is not derived from bundles, so
     * callers pass the total match count themselves, for example page 2 of size 20 with 45
     * matches.
     */
    public void updateMetadata(String searchText, int page, int pageSize, int matchedCount) {
        metadata.setSearchText(searchText);
        metadata.setPage(page);
        metadata.setPageSize(pageSize);
        metadata.setMatchedCount(matchedCount);
    }

    class Metadata {
        @JsonProperty("currentPage")
        private int page;
        @JsonProperty("pageSize")
        private int pageSize;
        @JsonProperty("totalMatched")
        private int matchedCount;
        @JsonProperty("filter")
        private String searchText;

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getMatchedCount() {
            return matchedCount;
        }

        public void setMatchedCount(int matchCount) {
            this.matchedCount = matchCount;
        }

        public String getSearchText() {
            return searchText;
        }

        public void setSearchText(String searchText) {
            this.searchText = searchText;
        }
    }
}
