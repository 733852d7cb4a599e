/*
 * Serves read-only REST endpoints under /services that describe the diagnostic collection services
 * defined by XML spec files. At class load, the static block calls loadSupportedServices. That
 * method reads the scripts directory from the agent config file, parses every .xml file under it
 * with a SAX handler that builds a Service with its components and executors, and then sorts the
 * results by key and indexes their names. The GET endpoints and static helpers only read these
 * shared static collections, so spec files are read once per class load. normalizeServiceNames
 * uses the index to turn keys, display names or aliases into display names.
 */
package com.welridor.support.tools.server.api.client;

import com.welridor.support.tools.server.Configuration;
import com.welridor.support.tools.server.api.AbstractResource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@Path("/services")
public class ServicesResource extends AbstractResource {

    private static final Logger logger = LoggerFactory.getLogger(ServicesResource.class);
    /**
     * Fixed location of the agent config; if it is absent, getCollectionScriptsDir returns null
     * and no services are loaded.
     */
    private static final String AGENT_CONFIG_PATH = "/etc/hst/conf/hst-agent.ini";
    /**
     * Element names that set the category given to executors declared inside them; the category is
     * cleared again when the element closes.
     */
    private static final List<String> SUPPORTED_COLLECTION_TYPES =
      Arrays.asList("reports", "service_diagnostics", "application_diagnostics", "logs", "configs", "metrics", "pre_collection", "post_collection");
    /**
     * Services excluded from the public service list and name set, compared in lower case;
     * getServicesReport still includes them.
     */
    private static final List<String> SERVICES_TO_SKIP = Arrays.asList("global", "host");
    /**
     * Filled once in the static block and sorted there; empty when the config file or scripts
     * directory cannot be found.
     */
    private static final List<Service> SUPPORTED_SERVICES;
    /**
     * Maps a lowercase key, display name or alias to the service display name;
     * normalizeServiceNames reads it.
     */
    private static final Map<String, String> SUPPORTED_SERVICES_NAME_MAP;

    static {
        SUPPORTED_SERVICES = loadSupportedServices();
        SUPPORTED_SERVICES_NAME_MAP = new HashMap<>();
        // Sorting by key makes both endpoints list services in key order; String.compareTo is
        // case-sensitive, so a key "Beta" sorts before "alpha".
        Collections.sort(SUPPORTED_SERVICES, new Comparator<Service>() {
            @Override
            public int compare(Service s1, Service s2) {
                return s1.getServiceInfo().getKey().compareTo(s2.getServiceInfo().getKey());
            }
        });
        // Keys are always put, so they override an earlier display-name or alias entry with the
        // same text, while display names and aliases are added only if absent. For example, with
        // sorted keys "alpha" then "beta", where alpha has the alias "beta", the entry
        // beta→alpha's display name is replaced by beta→Beta's display name.
        for (Service service : SUPPORTED_SERVICES) {
            ServiceInfo info = service.getServiceInfo();
            SUPPORTED_SERVICES_NAME_MAP.put(info.getKey().toLowerCase(), info.getDisplayName());
            if (StringUtils.isBlank(info.getDisplayName()) == false &&
              SUPPORTED_SERVICES_NAME_MAP.containsKey(info.getDisplayName().toLowerCase()) == false) {
                SUPPORTED_SERVICES_NAME_MAP.put(info.getDisplayName().toLowerCase(), info.getDisplayName());
            }
            if (info.getAlias() != null) {
                for (String alias : info.getAlias()) {
                    if (StringUtils.isBlank(alias) == false && SUPPORTED_SERVICES_NAME_MAP.containsKey(alias.toLowerCase()) == false) {
                        SUPPORTED_SERVICES_NAME_MAP.put(alias.toLowerCase(), info.getDisplayName());
                    }
                }
            }
        }
    }

    /**
     * Immutable summary of one service that getSupportedServices returns through generateResponse.
     */
    static class ServiceInfo {
        private final String key;
        private final String[] alias;
        private final String description;
        private final String displayName;

        ServiceInfo(String key, String alias, String displayName, String description) {
            this.key = key;
            this.displayName = displayName;
            // A blank alias string gives a null array rather than an empty one, so callers of
            // getAlias check for null.
            if (StringUtils.isBlank(alias)) {
                this.alias = null;
            } else {
                // StringUtils.split merges adjacent separators and drops empty tokens, and each
                // token is trimmed, so " a ,, b" becomes ["a", "b"].
                String[] arr = StringUtils.split(alias, ",");
                for (int i = 0; i < arr.length; i++) {
                    arr[i] = arr[i].trim();
                }
                this.alias = arr;
            }
            this.description = description;
        }

        public String getKey() {
            return key;
        }

        public String getDescription() {
            return description;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String[] getAlias() {
            return alias;
        }
    }

    /**
     * Per-service entry of the reports endpoint; executor entries are appended through addReport
     * after construction.
     */
    static class ServiceReportInfo {
        private final String name;
        private final String displayName;
        private final boolean enabled;
        private final String description;
        /**
         * Mutable list that getReports returns directly, so callers see later additions.
         */
        private final List<ExecutorReportInfo> reports = new ArrayList<>();

        ServiceReportInfo(String name, String displayName, String description, boolean enabled) {
            this.name = name;
            this.displayName = displayName;
            this.enabled = enabled;
            this.description = description;
        }

        void addReport(ExecutorReportInfo executor) { reports.add(executor); }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getDescription() { return description; }

        public boolean isEnabled() { return enabled; }

        public List<ExecutorReportInfo> getReports() {
            return reports;
        }

        @Override
        public String toString() {
            return String.format(
              "ServiceReportInfo(name=%s, displayName=%s, description=%s, enabled=%s, reports=\n%s\n)\n",
              name, displayName, description, String.valueOf(enabled), String.valueOf(reports)
            );
        }
    }

    /**
     * Pairs a component name with a set of its name variants and a list of executor reports
     * appended through addReport.
     */
    static class ComponentReportInfo {
        private final String name;
        private final Set<String> componentNames;
        private final List<ExecutorReportInfo> reports = new ArrayList<>();

        ComponentReportInfo(String name, Set<String> componentNames) {
            this.name = name;
            this.componentNames = componentNames;
        }

        void addReport(ExecutorReportInfo executor) { reports.add(executor); }

        public String getName() {
            return name;
        }

        public Set<String> getComponentNames() { return componentNames; }

        public List<ExecutorReportInfo> getReports() {
            return reports;
        }

        @Override
        public String toString() {
            return String.format("ComponentReportInfo(name=%s, reports=\n%s\n)\n", name, String.valueOf(reports));
        }
    }

    /**
     * Read-only copy of an Executor for the reports endpoint, with component names already mapped
     * to canonical component names.
     */
    static class ExecutorReportInfo {
        private final String name;
        private final String description;
        private final String category;
        private final String scope;
        private final String[] applicableComponentNames;
        private final String[] applicableComponentTypes;
        private final String appIds;
        private final boolean enabled;

        ExecutorReportInfo(String name, String description, String category,
                                  String scope, String[] applicableComponentNames,
                                  String[] applicableComponentTypes, String appIds, boolean enabled) {
            this.name = name;
            this.description = description;
            this.category = category;
            this.scope = scope;
            this.applicableComponentNames = applicableComponentNames;
            this.applicableComponentTypes = applicableComponentTypes;
            this.appIds = appIds;
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }

        public String getDescription() { return description; }

        public boolean isEnabled() { return enabled; }

        public String getCategory() { return category; }

        public String getScope() {
            return scope;
        }

        public String[] getApplicableComponentNames() {
            return applicableComponentNames;
        }

        public String[] getApplicableComponentTypes() {
            return applicableComponentTypes;
        }

        public String getAppIds() {
            return appIds;
        }

        @Override
        public String toString() {
            // StringUtils.join of a null array yields null, which the format prints as "null".
            return String.format(
              "ExecutorReportInfo(name=%s, description=%s, category=%s, scope=%s, applicableComponentNames=%s, applicableComponentTypes=%s, enabled=%s)\n",
              name, description, category, scope,
              StringUtils.join(applicableComponentNames), StringUtils.join(applicableComponentTypes), String.valueOf(enabled)
            );
        }
    }

    @GET
    @Produces({"application/json"})
    public Response getSupportedServices() {
        List<ServiceInfo> serviceInfoList = new ArrayList<>();
        for (Service service : SUPPORTED_SERVICES) {
            if (service.isEnabled() && !SERVICES_TO_SKIP.contains(service.getName().toLowerCase())) {
                serviceInfoList.add(service.getServiceInfo());
            } else {
                logger.debug("Service {} is disabled or skipped.", service.getDisplayName());
            }
        }
        return generateResponse(Collections.singletonMap("services", serviceInfoList));
    }

    @GET
    @Path("reports")
    @Produces({"application/json"})
    public Response getServicesReport() {
        List<ServiceReportInfo> serviceReports = new ArrayList<>();
        for (Service service : SUPPORTED_SERVICES) {
            ServiceReportInfo serviceReportInfo =
              new ServiceReportInfo(service.name, service.displayName, service.description, service.enabled);
            for (Executor executor : service.getExecutors()) {
                // Executor component names are translated through the owning service's components,
                // so an alias in the spec is reported as the component's canonical name.
                ExecutorReportInfo executorReportInfo = new ExecutorReportInfo(executor.name,
                  executor.description, executor.category, executor.scope,
                  service.mapNamesToComponentNames(executor.applicableComponentNames),
                  executor.applicableComponentTypes, executor.appIds, executor.enabled
                );
                serviceReportInfo.addReport(executorReportInfo);
            }
            serviceReports.add(serviceReportInfo);
        }
        return generateResponse(Collections.singletonMap("services", serviceReports));
    }

    /**
     * Get the set of supported service names.
     */
    public static Set<String> getSupportedServiceNames() {
        // Applies the same filter as getSupportedServices but returns keys in a HashSet, so
        // iteration order is unspecified.
        Set<String> serviceNames = new HashSet<>();
        for (Service service : SUPPORTED_SERVICES) {
            if (service.isEnabled() && !SERVICES_TO_SKIP.contains(service.getName().toLowerCase())) {
                serviceNames.add(service.getServiceInfo().getKey());
            }
        }
        return serviceNames;
    }

    /**
     * Map the services names to the services names available in Supportability Tool.
     */
    public static String normalizeServiceNames(String names) {
        // Null or empty input is returned unchanged rather than mapped.
        if (StringUtils.isEmpty(names)) {
            return names;
        }
        // Tokens are not trimmed, so in "a, b" the second token " b" misses the map and passes
        // through with its space. With the map holding alpha→Alpha, "beta,ALPHA,host" becomes
        // "Alpha,beta": host is dropped, ALPHA is mapped and beta passes through unchanged.
        String[] namesArray = StringUtils.split(names, ',');
        Set<String> inputNames = new HashSet<>(Arrays.asList(namesArray));
        Set<String> normalizedNames = normalizeServiceNames(inputNames);
        return StringUtils.join(normalizedNames, ',');
    }

    /**
     * Map the services names to the services names available in Supportability Tool.
     */
    public static Set<String> normalizeServiceNames(Set<String> names) {
        // Null or empty input returns the same instance; otherwise a new set is built.
        if (names == null || names.isEmpty()) {
            return names;
        }
        // The case-insensitive TreeSet merges names that differ only in case, keeping the first
        // one added, and gives a case-insensitive alphabetical order to the joined string.
        Set<String> mappedNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            String lowercaseName = name.toLowerCase();
            // Only "host" is dropped here; "global" is mapped or passed through like any other
            // name.
            if (lowercaseName.equals("host")) {
                continue;
            }
            if (SUPPORTED_SERVICES_NAME_MAP.containsKey(lowercaseName)) {
                mappedNames.add(SUPPORTED_SERVICES_NAME_MAP.get(lowercaseName));
            } else {
                // Names not in the map are kept as given, with their original case.
                mappedNames.add(name);
            }
        }
        return mappedNames;
    }


    /**
     * Returns an empty list when the directory is unknown or missing. Each file is parsed
     * independently, so one bad file is logged and skipped without affecting the rest. If the
     * parser cannot be created, the list is returned as filled so far, which is empty at that
     * point.
     */
    private static List<Service> loadSupportedServices() {
        String collectionScriptsDir = getCollectionScriptsDir();
        if (StringUtils.isEmpty(collectionScriptsDir)) {
            logger.info("Failed to locate the collection scripts folder.");
            return Collections.emptyList();
        }
        File scriptsPath = new File(collectionScriptsDir);
        if (!scriptsPath.exists()) {
            logger.info("Collection scripts folder {} does not exists.", collectionScriptsDir);
            return Collections.emptyList();
        }
        // Searches subdirectories too and picks up files by the .xml extension.
        Collection<File> files = FileUtils.listFiles(scriptsPath, new String[]{"xml"}, true);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        List<Service> services = new ArrayList<>();
        try {
            // These standard SAX features stop the parser from resolving external general and
            // parameter entities and turn on secure processing limits.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            SAXParser parser = spf.newSAXParser();

            try {
                // Restricts external DTD loading to the file protocol. Parsers that do not support
                // this property only produce a warning, and loading continues.
                parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "file");
            } catch (SAXException se) {
                logger.warn("Failed to set property accessExternalDTD in SAXParser. Reason: {}", se.getMessage());
            }
            // One parser is reused for every file in sequence; parseFile installs a new handler
            // for each file, so no parse state carries over.
            for (File file: files) {
                Service service = null;
                try {
                    service = parseFile(parser, file);
                } catch (Exception e) {
                    logger.error("Failed to parse service {}. Reason: {}", file.getPath(), e.getMessage());
                }
                // A null service means the file had no root "service" element, so it adds nothing.
                if (service == null) {
                    continue;
                }
                services.add(service);
            }
        } catch (Exception e) {
            logger.error("Failed to instantiate SAX parser. Reason: {}", e.getMessage());
        }
        return services;
    }

    /**
     * Returns the agent.scripts_dir property, or null when the config file is absent or the
     * property is not set.
     */
    private static String getCollectionScriptsDir() {
        File agentConfig = new File(AGENT_CONFIG_PATH);
        if (!agentConfig.exists()) {
            logger.debug("Failed to find agent config file {}", AGENT_CONFIG_PATH);
            return null;
        }
        Properties properties = Configuration.readConfigFile(agentConfig);
        return properties.getProperty("agent.scripts_dir");
    }

    /**
     * Uses a fresh handler per file. The error handler prints warnings to standard error and turns
     * errors into SAXException, which the caller logs before skipping the file. The absolute path
     * serves as the system id.
     */
    private static Service parseFile(SAXParser parser, File file) throws ParserConfigurationException, SAXException, FileNotFoundException, IOException {
        CaptureSpecDocumentHandler handler = new CaptureSpecDocumentHandler();
        XMLReader xmlReader = parser.getXMLReader();
        xmlReader.setErrorHandler(new ParseErrorHandler(System.err));
        xmlReader.setContentHandler(handler);
        InputSource source = new InputSource(file.getAbsolutePath());
        xmlReader.parse(source);
        return handler.getService();
    }

    /**
     * Mutable model of one spec file, filled by CaptureSpecDocumentHandler during parsing and only
     * read afterwards.
     */
    static class Service {
        private String name;
        private String displayName;
        private String alias;
        private boolean enabled;
        private String schemaVersion;
        private String description;
        private List<Component> components = new ArrayList<>();
        private List<Executor> executors = new ArrayList<>();

        /**
         * enabled is true only when the attribute equals "true" in any case; a missing attribute
         * means disabled, unlike executors, which default to enabled.
         */
        public void load(Attributes attributes) {
            name = attributes.getValue("name");
            displayName = attributes.getValue("display_name");
            alias = attributes.getValue("alias");
            description = attributes.getValue("description");
            enabled = "true".equalsIgnoreCase(attributes.getValue("enabled"));
            schemaVersion = attributes.getValue("schema_version");
        }

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getDisplayName() {
            return displayName;
        }

        public List<Component> getComponents() {
            return components;
        }

        public List<Executor> getExecutors() {
            return executors;
        }

        /**
         * Builds a new ServiceInfo on each call, parsing the raw comma-separated alias string each
         * time.
         */
        public ServiceInfo getServiceInfo() {
            return new ServiceInfo(this.name, this.alias, this.displayName, this.description);
        }

        /**
         * "*" and "all" (any case) are kept as is. Any other name maps to the first component
         * whose lowercase name or alias set contains it, and unknown names are returned unchanged.
         * For example, with a component "server" that has the alias "srv", ["SRV", "x"] becomes
         * ["server", "x"].
         */
        private String[] mapNamesToComponentNames(String[] names) {
            if (names == null || names.length == 0) {
                return names;
            }
            String[] componentNames = new String[names.length];

            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if ("*".equals(name) || "all".equalsIgnoreCase(name)) {
                    componentNames[i] = name;
                } else {
                    Component targetComponent = null;
                    for (Component comp : components) {
                        if (comp.componentNames.contains(name.toLowerCase())) {
                            targetComponent = comp;
                            break;
                        }
                    }
                    componentNames[i] = (targetComponent != null) ? targetComponent.name : name;
                }
            }
            return componentNames;
        }

        /**
         * The alias list splits on commas with any surrounding whitespace, so " a , b " gives
         * ["a", "b"]; a missing alias gives an empty array.
         */
        private void addComponent(Attributes attributes) {
            String name = attributes.getValue("name");
            String type = attributes.getValue("type");
            String[] alias = new String[]{};
            if (attributes.getValue("alias") != null) {
                alias = attributes.getValue("alias").trim().split("\\s*,\\s*");
            }
            components.add(new Component(name, type, alias));
        }

        /**
         * The category is the innermost collection-type element currently open in the handler, or
         * null when there is none.
         */
        private void addExecutor(String category, Attributes attributes) {
            String name = attributes.getValue("name");
            String scope = attributes.getValue("scope");
            String strApplicableComponentNames = attributes.getValue("applicable_component_names").trim();
            String strApplicableComponentTypes = attributes.getValue("applicable_component_types").trim();
            String[] applicableComponentNames = strApplicableComponentNames.split(",");
            String[] applicableComponentTypes = strApplicableComponentTypes.split(",");
            // Exactly one of the two arrays survives, and only the names test is checked against
            // exact-case "ALL". Names "ALL" with types "x,y" keeps the types. Both "ALL" keeps the
            // names ["ALL"]. Names "a,b" keeps the names regardless of types.
            if (strApplicableComponentNames.equals("ALL")) {
                if (!strApplicableComponentTypes.equals("ALL")) {
                    applicableComponentNames = null;
                } else {
                    applicableComponentTypes = null;
                }
            } else {
                applicableComponentTypes = null;
            }
            // Executors of the "host" service carry no component restriction at all, whatever the
            // attributes say.
            if ("host".equalsIgnoreCase(this.name)) {
                applicableComponentNames = null;
                applicableComponentTypes = null;
            }
            String appIds = attributes.getValue("ams_app_id");
            // Enabled when the attribute is missing or exactly "true"; any other value, including
            // "TRUE", disables the executor.
            boolean enabled =  attributes.getValue("enabled") == null ||
              (attributes.getValue("enabled") != null && attributes.getValue("enabled").equals("true"));
            executors.add(new Executor(category, name, scope, applicableComponentNames, applicableComponentTypes, appIds, enabled));
        }

        /**
         * Runs when the service element closes, so a description element parsed earlier takes
         * precedence; a display name of "Alpha" gives "Collect data for Alpha issue".
         */
        private void update() {
            if (StringUtils.isEmpty(description)) {
                description = String.format("Collect data for %s issue", displayName);
            }
        }
    }

    /**
     * Holds a component's canonical name and type, plus the lowercase set of its name and aliases
     * used by mapNamesToComponentNames.
     */
    static class Component {
        private final String name;
        private final String type;
        private Set<String> componentNames = new HashSet<>();

        Component(String name, String type, String[] alias) {
            this.name = name;
            this.type = type;
            // The component's name attribute must be present, since it is lowercased here.
            componentNames.add(name.toLowerCase());
            for (String aliasName: alias) {
                componentNames.add(aliasName.toLowerCase());
            }
        }

        public Set<String> getComponentNames() {
            return componentNames;
        }

        public void setComponentNames(Set<String> componentNames) {
            this.componentNames = componentNames;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * Parsed executor entry; description stays non-final because the handler assigns it when a
     * later description element closes.
     */
    static class Executor {
        private final String name;
        private final String scope;
        private final String[] applicableComponentNames;
        private final String[] applicableComponentTypes;
        private final String category;
        private final String appIds;
        private String description;
        private boolean enabled;

        Executor(String category, String name, String scope, String[] applicableComponentNames,
          String[] applicableComponentTypes, String appIds, boolean enabled) {
            this.category = category;
            this.name = name;
            this.scope = scope;
            this.applicableComponentNames = applicableComponentNames;
            this.applicableComponentTypes = applicableComponentTypes;
            this.appIds = appIds;
            this.enabled = enabled;
        }
    }

    /**
     * Builds at most one Service from SAX events. level is the current element depth, with the
     * root at 1. category tracks the open collection-type element, and buffer holds the text of
     * the element being read.
     */
    static class CaptureSpecDocumentHandler extends DefaultHandler {
        int level = 0;
        Service service = null;
        String category = null;
        StringBuffer buffer = new StringBuffer();

        /**
         * Receive notification of the beginning of the document.
         */
        @Override
        public void startDocument() throws SAXException {
        }

        /**
         * Receive notification of the start of an element.
         */
        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                                 Attributes atts) throws SAXException {

            level++;
            // Clearing on every start and end means buffer keeps only text after the latest tag,
            // so a description is captured whole only when it has no child elements.
            buffer.setLength(0);

            // The branch order matters: the root service is taken only at depth 1 and components
            // only at depth 4. Any collection-type name, at any depth, sets the category.
            // Executors and metrics collectors at depth 3 or deeper are added under the current
            // category.
            if ((level == 1) && qName.equals("service")) {
                service = new Service();
                service.load(atts);
            } else if ((level == 4) && qName.equals("component") && (service != null)) {
                service.addComponent(atts);
            } else if (SUPPORTED_COLLECTION_TYPES.contains(qName)) {
                category = qName;
            } else if ((level >= 3) && (qName.equals("executor") || qName.equals("metrics_collector"))) {
                service.addExecutor(category, atts);
            }
        }

        /**
         * Receive notification of character data inside an element.
         */
        @Override
        public void characters(char[] ch, int start, int length) {
            // SAX may deliver one text node in several chunks, so chunks are appended rather than
            // assigned.
            this.buffer.append(new String(ch, start, length));
        }

        /**
         * Receive notification of the end of an element.
         */
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Closing a collection element resets the category, so executors that follow outside
            // it get a null category.
            if (SUPPORTED_COLLECTION_TYPES.contains(qName)) {
                category = null;
            }
            if (qName.equals("description")) {
                // A description goes to the most recently added executor whenever any executor
                // exists, so a service-level description only reaches the service if it appears
                // before the first executor and sits directly under the root.
                if (service.executors.size() > 0) {
                    service.executors.get(service.executors.size() - 1).description = buffer.toString();
                } else if (level == 2) {
                    service.description = buffer.toString();
                }
            } else if (qName.equals("service")) {
                // Fills in the default description once the whole service has been read.
                service.update();
            }
            // level is decremented only after the checks, so during them it equals the closing
            // element's own depth; a description directly under the root is seen at level 2.
            level--;
            buffer.setLength(0);
        }

        /**
         * Receive notification of the end of the document.
         */
        @Override
        public void endDocument() throws SAXException {
        }

        /**
         * Returns null when the document's root element was not "service".
         */
        public Service getService() {
            return service;
        }
    }

    /**
     * Prints warnings to the given stream and lets parsing continue; errors and fatal errors
     * become a SAXException that ends parsing of the current file.
     */
    static class ParseErrorHandler implements ErrorHandler {
        private final PrintStream out;

        ParseErrorHandler(PrintStream out) {
            this.out = out;
        }

        private String getParseExceptionInfo(SAXParseException spe) {
            String systemId = spe.getSystemId();

            // A missing system id is shown as the text "null" instead of leaving a gap in the
            // message.
            if (systemId == null) {
                systemId = "null";
            }

            return String.format("URI=%s, Line=%d : %s", systemId, spe.getLineNumber(),
                    spe.getMessage());
        }

        @Override
        public void warning(SAXParseException spe) throws SAXException {
            out.println("Warning: " + getParseExceptionInfo(spe));
        }

        @Override
        public void error(SAXParseException spe) throws SAXException {
            String message = "Error: " + getParseExceptionInfo(spe);
            throw new SAXException(message);
        }

        @Override
        public void fatalError(SAXParseException spe) throws SAXException {
            String message = "Fatal Error: " + getParseExceptionInfo(spe);
            throw new SAXException(message);

        }
    }

}
