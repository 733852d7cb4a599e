/*
 * Serves the REST endpoints under /recommendations, turning HTTP requests into calls on a shared
 * SupportToolResourceProvider and turning its results into responses through the helpers inherited
 * from AbstractResource. The provider is held in a static field that inject must fill before any
 * request arrives. Read endpoints return the latest recommendations as JSON or, on request, as a
 * downloadable xlsx or JSON attachment. The spreadsheet path flattens each recommendation map into
 * a row whose columns follow the ordered key-to-header table. Write endpoints parse the body with
 * GsonUtil, reject malformed or oversized input with a precondition-failed response, and turn
 * SystemException into an error response.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.SystemException;
import com.welridor.support.tools.server.api.AbstractResource;
import com.welridor.support.tools.server.controller.SupportToolResourceProvider;
import com.welridor.support.tools.server.state.CheckForRecommendationsResult;
import com.welridor.support.tools.server.state.Recommendation;
import com.welridor.support.tools.server.state.RecommendationHistoryValidationResult;
import com.welridor.support.tools.server.state.Recommendations;
import com.welridor.support.tools.server.util.ExcelUtil;
import com.welridor.support.tools.server.util.GsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/recommendations")
public class RecommendationsResource extends AbstractResource 
{
    private static final Logger logger = LoggerFactory.getLogger(RecommendationsResource.class);
    
    /**
     * Shared by every instance and null until inject runs, so every endpoint depends on inject
     * having been called first.
     */
    private static SupportToolResourceProvider provider = null;
    
    /**
     * FastDateFormat is thread-safe, so this one static instance can stamp file names for
     * concurrent downloads. The pattern gives year, month and day, an underscore, then hours,
     * minutes and seconds.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyyMMdd_HHmmss");
    
    /**
     * Maps recommendation-map keys to spreadsheet column headers. The linked map keeps insertion
     * order, which fixes the column order of both the header row and each data row. Keys
     * containing a dot are read through nested maps by getValue.
     */
    private static final Map<String, String> RECOMMENDATION_KEY_HEADER_MAP = new LinkedHashMap<String, String>();
    static {
        RECOMMENDATION_KEY_HEADER_MAP.put("priority", "Priority");
        RECOMMENDATION_KEY_HEADER_MAP.put("tagLine", "Recommendation");
        RECOMMENDATION_KEY_HEADER_MAP.put("service", "Service");
        RECOMMENDATION_KEY_HEADER_MAP.put("component", "Component");
        RECOMMENDATION_KEY_HEADER_MAP.put("type", "Type");
        RECOMMENDATION_KEY_HEADER_MAP.put("description", "Description");
        RECOMMENDATION_KEY_HEADER_MAP.put("evaluation", "Cluster Findings");
        RECOMMENDATION_KEY_HEADER_MAP.put("recommendation", "Recommendation Details");
        RECOMMENDATION_KEY_HEADER_MAP.put("configurations", "Recommended Configs");
        RECOMMENDATION_KEY_HEADER_MAP.put("numHosts", "Number of Impacted Hosts");
        RECOMMENDATION_KEY_HEADER_MAP.put("hosts", "Impacted Hosts");
        RECOMMENDATION_KEY_HEADER_MAP.put("autoApply", "Auto Apply Available");
        //always show ratings even if data is not available
        RECOMMENDATION_KEY_HEADER_MAP.put("rating.avgRating", "Average Rating");
        RECOMMENDATION_KEY_HEADER_MAP.put("rating.count", "Number of Ratings");
        RECOMMENDATION_KEY_HEADER_MAP.put("status", "Status");
        RECOMMENDATION_KEY_HEADER_MAP.put("ruleId", "Rule ID");
        RECOMMENDATION_KEY_HEADER_MAP.put("dependencyGroup", "Dependency Group");
    }
    
    /**
     * Picks the response shape from the format query parameter. Exactly "xlsx" gives a spreadsheet
     * attachment, exactly "json" gives a JSON attachment, and anything else, including a missing
     * parameter, gives the plain JSON body. Matching is case-sensitive, so "XLSX" falls through to
     * the plain body.
     */
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_OCTET_STREAM})    
    public Response getRecommendations(@QueryParam("format") String format) 
    {
        logger.trace("Called to get all recommendations");
        
        try {
            if("xlsx".equals(format)) {
                return exportRecommendationsToExcel(provider.getLatestRecommendations());
            }
            else if ("json".equals(format)) {
                return exportRecommendationsToJson(provider.getLatestRecommendations());
            }
            return generateResponse(provider.getLatestRecommendations());
        } catch (SystemException e) {
            logger.error("Failed to get recommendations.", e);
            return generateErrorResponse(e);
        }
    }
    
    /**
     * Returns one recommendation wrapped under the key "recommendation"; the body, headers and uri
     * parameters are not read.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{recId}")
    public Response getRecommendation(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                                @PathParam("recId") String recId)
    {
        logger.trace("Called to get recommendation for id {}", recId);
        
        try{
            Recommendation recommendation = provider.getRecommendation(recId);
            
            return generateResponse(Collections.singletonMap("recommendation", recommendation.toMap()));
        }catch (SystemException e) {
            logger.error("Failed to get recommendation for id " + recId, e);
            return generateErrorResponse(e);
        }
    }
    
    /**
     * Updates the status, rating or feedback of one recommendation. The body must be a JSON object
     * with a "recommendation" member, and the id always comes from the path.
     */
    @PUT
    @Path("{recId}")
    @Produces({MediaType.APPLICATION_JSON})
    public Response update(String body, @Context HttpHeaders headers, @Context UriInfo uri,
                        @PathParam("recId") String recId) 
    {
        logger.trace("Called to update a given recommendation");
        
        if (StringUtils.isEmpty(recId)) {
            logger.info("Invalid recommendation id to update.");
            return generatePreconditionFailedResponse("Invalid recommendation id to update");
        }
        
        // Parsed first as a generic map so the wrapper key can be checked before binding to
        // Recommendation; an unparseable or empty body gives null and is rejected below.
        Map<String, Object> input = GsonUtil.fromJson(body, HashMap.class);
        if(null == input || !input.containsKey("recommendation")){
            logger.info("Invalid input to update recommendation {}.", recId);
            return generatePreconditionFailedResponse("Invalid input to update.");
        }
        
        // Re-serialises the inner object and parses it again to bind it to Recommendation. setId
        // then overrides any id sent in the body.
        Recommendation recommendation = GsonUtil.fromJson(GsonUtil.toJson(input.get("recommendation")), Recommendation.class);
        recommendation.setId(recId);
        
        // Rejects only when all three fields are unusable: no status, empty feedback, and a rating
        // not above zero or above five. For example, status null, feedback empty and rating 6 is
        // rejected, but the same input with rating 3 passes.
        if(null == recommendation.getStatus() && StringUtils.isEmpty(recommendation.getFeedback()) 
                && (recommendation.getUserRating() <=0 || recommendation.getUserRating() >5)){
            logger.info("One or more input is not valid  to update recommendation {}. Provide valid data for any of status, userRating and feedback fields.", recId);
            return generatePreconditionFailedResponse("Invalid input to update");
        }
        
        // Feedback longer than 255 characters is rejected before the provider is called; defer and
        // ignore apply the same limit.
        if(!StringUtils.isEmpty(recommendation.getFeedback()) && recommendation.getFeedback().length()>255){
        	return generatePreconditionFailedResponse("Feedback comment exceeded maximum allowed length.");
        }
        // Catches any Exception rather than only SystemException, so runtime failures during the
        // update also become error responses.
        try {
            recommendation = provider.updateRecommendation(recommendation);
            
            return generateResponse(Response.Status.OK, Collections.singletonMap("recommendation", recommendation.toMap()));

        }catch (Exception e) {
            logger.error("Failed to update recommendation " + recId, e);
            return generateErrorResponse(e);
        }
    }
    
    /**
     * Asks the provider to look for new recommendations and uses the provider's result code as the
     * HTTP status of the reply.
     */
    @POST
    @Path("check")
    @Produces({MediaType.APPLICATION_JSON})
    public Response check(String body, @Context HttpHeaders headers, @Context UriInfo uri) 
    {
        logger.trace("Called to check for new recommendations");
        
        try {
            CheckForRecommendationsResult result = provider.checkRecommendations();
            // A missing result or a code of zero cannot serve as a status, so it is raised as a
            // SystemException and handled by the catch below like any other failure.
            if(null == result || result.getCode() == 0){
                throw new SystemException("Unexpected response.");
            }
            
            return generateResponse(Response.Status.fromStatusCode(result.getCode()),  Collections.singletonMap("result", result));
        } catch (SystemException e) {
            logger.error("Failed to check for recommendations", e);
            return generateErrorResponse(e);
        }
    }
    
    /**
     * The rule query parameter is passed through unchanged and is null when absent.
     */
    @GET
    @Path("feedbacks")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getFeedbacks(@Context HttpHeaders headers, @Context UriInfo uri, @QueryParam("rule") String ruleId)
    {
        logger.trace("Called to get recommendations feedbacks");
        
        try{
            return generateResponse(Collections.singletonMap("feedbacks", provider.getRecommendationsFeedback(ruleId)));
        } catch (SystemException e) {
            logger.error("Failed to get recommendations.", e);
            return generateErrorResponse(e);
        }
    }
    
    @POST
    @Path("validate_apply")
    @Produces({MediaType.APPLICATION_JSON})
    public Response validate_apply(String body, @Context HttpHeaders headers, @Context UriInfo uri) 
    {
        logger.trace("Called to validate apply operation.");
        
        Recommendations recommendations = GsonUtil.fromJson(body, Recommendations.class);
        if(recommendations==null || !recommendations.hasRecommendations()) {
            return generatePreconditionFailedResponse("Invalid input to validate apply recommendations.");
        }
        
        try {
            RecommendationHistoryValidationResult result = provider.validateApplyRecommendations(recommendations.getRecommendationList());
            // Only when both errors and warnings are null does the result go back as 200. Any
            // non-null list, even an empty one, yields 412 with the same result body.
            if(result.getErrors() == null && result.getWarnings()==null) {
                return generateResponse(Response.Status.OK,  Collections.singletonMap("result", result));
            }
            else {
                return generateResponse(Response.Status.PRECONDITION_FAILED,  Collections.singletonMap("result", result));
            }
        } catch (SystemException e) {
            logger.error("Failed to validate apply recommendations.", e);
            return generateErrorResponse(e);
        }
    }
    
    /**
     * Unlike defer and ignore, no feedback length check is made before the list is handed to the
     * provider.
     */
    @POST
    @Path("apply")
    @Produces({MediaType.APPLICATION_JSON})
    public Response apply(String body, @Context HttpHeaders headers, @Context UriInfo uri) 
    {
        logger.trace("Called to apply recommendations.");
        
        Recommendations recommendations = GsonUtil.fromJson(body, Recommendations.class);
        if(recommendations==null || !recommendations.hasRecommendations()) {
            return generatePreconditionFailedResponse("Invalid input to apply recommendations.");
        }
        
        try {
            return generateResponse(provider.applyRecommendations(recommendations.getRecommendationList()));
        } catch (SystemException e) {
            logger.error("Failed to apply recommendations.", e);
            return generateErrorResponse(e);
        }
    }
    
    @POST
    @Path("defer")
    @Produces({MediaType.APPLICATION_JSON})
    public Response defer(String body, @Context HttpHeaders headers, @Context UriInfo uri) 
    {
        logger.trace("Called to defer recommendation(s).");
        
        Recommendations recommendations = GsonUtil.fromJson(body, Recommendations.class);
        if(recommendations==null || !recommendations.hasRecommendations()) {
            return generatePreconditionFailedResponse("Invalid input to defer recommendations.");
        }
        
        List<Recommendation> recommendationList = recommendations.getRecommendationList();
        // A single over-long feedback rejects the whole batch, and the provider is not called for
        // any of the others.
        for (Recommendation recommendation : recommendationList) {
            if(!StringUtils.isEmpty(recommendation.getFeedback()) && recommendation.getFeedback().length()>255){
            	return generatePreconditionFailedResponse("Feedback comment exceeded maximum allowed length.");
            }
        }
        
        try {
            return generateResponse(provider.deferRecommendations(recommendationList));
        } catch (SystemException e) {
            logger.error("Failed to defer recommendation(s).", e);
            return generateErrorResponse(e);
        }
    }
    
    @POST
    @Path("ignore")
    @Produces({MediaType.APPLICATION_JSON})
    public Response ignore(String body, @Context HttpHeaders headers, @Context UriInfo uri) 
    {
        logger.trace("Called to ignore recommendation(s).");
        
        Recommendations recommendations = GsonUtil.fromJson(body, Recommendations.class);
        if(recommendations==null || !recommendations.hasRecommendations()) {
            return generatePreconditionFailedResponse("Invalid input to ignore recommendations.");
        }
        
        List<Recommendation> recommendationList = recommendations.getRecommendationList();
        // Same batch rule as defer: one feedback over 255 characters fails the request before the
        // provider sees any item.
        for (Recommendation recommendation : recommendationList) {
            if(!StringUtils.isEmpty(recommendation.getFeedback()) && recommendation.getFeedback().length()>255){
            	return generatePreconditionFailedResponse("Feedback comment exceeded maximum allowed length.");
            }
        }
        
        try {
            return generateResponse(provider.ignoreRecommendations(recommendationList));
        } catch (SystemException e) {
            logger.error("Failed to ignore recommendation(s).", e);
            return generateErrorResponse(e);
        }
    }
    
    /**
     * Sets the provider used by all instances; this must run before any endpoint is used.
     */
    public static void inject(SupportToolResourceProvider resourceProvider) 
    {
        provider = resourceProvider;
    }
    
    /**
     * Builds the xlsx download. The cluster name and current time go into the attachment file
     * name, the recommendations are flattened into rows, and the bytes are streamed back with an
     * octet-stream content type.
     */
    private Response exportRecommendationsToExcel(Recommendations recommendations) throws SystemException
    {
        String clusterName = provider.getClusterName(true);
        String attachment = String.format("attachment; filename=SmartSense_Recommendations_%s_%s.xlsx", clusterName, DATE_FORMAT.format(new Date()));
        
        Collection<Object[]> records = convertRecommendations(clusterName, recommendations);
        byte[] data = ExcelUtil.toExcelFormat(records, ExcelUtil.RECOMMENDATIONS_CELL_STYLE_PROVIDER);
        ResponseBuilder builder = Response.ok(provider.getStreamingOutput(data));
        builder.header("Content-Disposition", attachment);
        builder.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM);
        
        return builder.build();
    }
    
    /**
     * Returns the Recommendations object itself as an attachment; writing it out is left to
     * whichever JAX-RS message body writer handles JSON.
     */
    private Response exportRecommendationsToJson(Recommendations recommendations) throws SystemException {
        String clusterName = provider.getClusterName(true);
        String attachment = String.format("attachment; filename=SmartSense_Recommendations_%s_%s.json", clusterName, DATE_FORMAT.format(new Date()));
        ResponseBuilder builder = Response.ok(recommendations);
        builder.header("Content-Disposition", attachment);
        builder.header(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON);
        return builder.build();
    }
    
    /**
     * Produces the spreadsheet rows in order: a title row, an empty spacer row, the header row,
     * then one row per recommendation sorted by priority. It sorts the list obtained from
     * recommendations and modifies its maps in place rather than working on copies.
     */
    @SuppressWarnings("unchecked")
    private Collection<Object[]> convertRecommendations(String clusterName, Recommendations recommendations) 
    {
        Collection<Object[]> records = new ArrayList<Object[]>();
        
        // The bundle date stays null when there is no metadata, which leaves that title cell
        // empty.
        Object recDate = null;
        if(recommendations.getMetadata()!=null) {
            recDate = recommendations.getMetadata().getBundleDate();
        }
        // Title row: the cluster name is in the third cell and the bundle date is in the seventh,
        // with nulls as blank padding cells.
        records.add(new Object[]{"Cluster Name: ", null, clusterName, null, null, "Recommendations as of: ", recDate});
        records.add(new Object[0]);
        
        List<Map<String, Object>> recommendationsList = recommendations.getRecommendations();
        
        List<String> headers = new ArrayList<String>(RECOMMENDATION_KEY_HEADER_MAP.values());
        
        DefaultNumberFieldCondition numberFieldCondition = new DefaultNumberFieldCondition();
        
        for (String header : RECOMMENDATION_KEY_HEADER_MAP.values()) {
            if(header.startsWith("rating") && !hasFieldData(recommendationsList, header, numberFieldCondition)) {
                headers.remove(header);
            }
        }
        
        records.add(headers.toArray());
        
        // Orders rows Critical, High, Medium, Low. A priority outside that list, or a missing one,
        // gets index -1 and so sorts ahead of Critical. For example, priorities Low, null, High
        // sort to null, High, Low.
        Collections.sort(recommendationsList, new Comparator<Map<String, Object>>() 
        {
            private List<String> priorities = Arrays.asList("Critical", "High", "Medium", "Low");

            @Override
            public int compare(Map<String, Object> rec1, Map<String, Object> rec2) 
            {
                int index1 = priorities.indexOf(rec1.get("priority"));
                int index2 = priorities.indexOf(rec2.get("priority"));
                return Integer.compare(index1, index2);
            }
        });
        
        for (Map<String, Object> recMap : recommendationsList) 
        {
            // Hosts arrive as a collection and are replaced by a newline-joined string so they fit
            // in one cell, with numHosts set from the collection size. For three hosts, the cell
            // holds three lines and numHosts is 3. If hosts is absent, numHosts keeps whatever
            // value the map already had.
            Object item = recMap.get("hosts");
            Collection<String> hosts = (Collection<String>)item;
            if(hosts!=null){
                recMap.put("hosts", StringUtils.join(hosts, "\n"));
                recMap.put("numHosts", hosts.size());
            }
            
            // Configurations are written back as a JSON string so the cell holds text rather than
            // a nested structure.
            item = recMap.get("configurations");
            Collection<Map<String, Object>> configurations = (Collection<Map<String, Object>>)item;
            if(configurations!=null){
                recMap.put("configurations",  GsonUtil.toJson(configurations, true));
            }
            
            ArrayList<Object> record = new ArrayList<Object>();
            for(Entry<String, String> entry: RECOMMENDATION_KEY_HEADER_MAP.entrySet()) 
            {
                // Only columns kept in the header row are emitted, which keeps each data cell
                // under its header.
                if(headers.contains(entry.getValue())) {
                    Object value = getValue(recMap, entry.getKey());
                    record.add(value);
                }
            }
            records.add(record.toArray());
        }
        
        return records;
    }
    
    /**
     * Returns true as soon as one recommendation's value for key satisfies the condition; an empty
     * list gives false.
     */
    private boolean hasFieldData(List<Map<String, Object>> recommendationsList, String key, FieldCondition condition) {
        for (Map<String, Object> recMap : recommendationsList) {
            if(condition.evaluate(getValue(recMap,key))) {
                return true;
            }
        }
        return false;
    }
    
    // Resolves dotted keys such as "rating.count" through nested maps
    @SuppressWarnings("unchecked")
    private Object getValue(Map<String, Object> map, String key)
    {
        // StringUtils.split drops empty tokens, so "rating..count" walks the same path as
        // "rating.count". A key without a dot is looked up directly.
        String[] arr = StringUtils.split(key, ".");
        if(arr.length <= 1) {
            return map.get(key);
        }
        else {
            // Walks one level per segment. For "rating.count" it reads map.get("rating"), then
            // get("count") on that result. If any intermediate level is missing or not a map, the
            // result is null.
            Object value = map;
            for (String k : arr) 
            {
                if(!(value instanceof Map)){
                    return null;
                }
                value = ((Map<String, Object>) value).get(k);
            }
            return value;
        }
    }
    
    /**
     * Test applied to a field value when hasFieldData decides whether any recommendation holds
     * data for a key.
     */
    interface FieldCondition 
    {
        boolean evaluate(Object value);
    }
    
    /**
     * Counts a value as data only if it is a Number greater than zero, so null, text, zero and
     * negative numbers all evaluate to false. For example, 4.5 passes and 0 does not.
     */
    class DefaultNumberFieldCondition implements FieldCondition {
        
        @Override
        public boolean evaluate(Object value) {
            if(!(value instanceof Number)){
                //It is not a number
                return false;
            }
            return ((Number)value).doubleValue() > 0;
        }
    }
}
