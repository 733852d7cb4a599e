/*
 * Provides a Guice module base with protected methods that each register one group of bindings,
 * and leaves configure() to subclasses to choose among them. DAOs and the bundle cache provider
 * are bound as eager singletons. Security and helper objects are bound to prebuilt instances. The
 * JPA persistence module is installed from a unit name plus properties, and the default variant
 * points Derby's system home at a fixed directory. The recommendation gateway is an anonymous
 * subclass that can answer from a local JSON file before falling back to the normal download.
 */
package com.welridor.support.tools.server;

import com.google.inject.AbstractModule;
import com.google.inject.persist.jpa.SupportToolJpaPersistModule;
import com.welridor.smartsense.commons.config.SecurityConfig;
import com.welridor.smartsense.commons.server.security.CertificateManager;
import com.welridor.support.tools.server.dao.AgentDAO;
import com.welridor.support.tools.server.dao.BundleDAO;
import com.welridor.support.tools.server.dao.FeedbackDAO;
import com.welridor.support.tools.server.dao.JobDAO;
import com.welridor.support.tools.server.dao.MetainfoDAO;
import com.welridor.support.tools.server.dao.RecommendationDAO;
import com.welridor.support.tools.server.dao.RecommendationHistoryDAO;
import com.welridor.support.tools.server.dao.RequestDAO;
import com.welridor.support.tools.server.dao.ScheduleDAO;
import com.welridor.support.tools.server.dao.UserDAO;
import com.welridor.support.tools.server.entity.BundleEntity;
import com.welridor.support.tools.server.recommendation.RecommendationGateway;
import com.welridor.support.tools.server.recommendation.RecommendationGatewayImpl;
import com.welridor.support.tools.server.recommendation.RecommendationGatewayResponse;
import com.welridor.support.tools.server.util.BundleHelper;
import com.welridor.support.tools.server.util.RecommendationHistoryHelper;
import com.welridor.support.tools.server.util.RecommendationsHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public abstract class BaseControllerModule extends AbstractModule {
    /**
     * Persistence unit name that installDefaultPersistenceModule passes to
     * installPersistenceModule.
     */
    public static final String DEFAULT_PERSISTENCE_UNIT = "hst";

    protected void configurePersistenceResources() {
        // Eager singletons are created when the injector is built, so a DAO that fails to
        // construct stops injector creation instead of failing on first use.
        bind(AgentDAO.class).asEagerSingleton();
        bind(RequestDAO.class).asEagerSingleton();
        bind(BundleDAO.class).asEagerSingleton();
        bind(UserDAO.class).asEagerSingleton();
        bind(JobDAO.class).asEagerSingleton();
        bind(ScheduleDAO.class).asEagerSingleton();
        bind(MetainfoDAO.class).asEagerSingleton();
        bind(RecommendationDAO.class).asEagerSingleton();
        bind(FeedbackDAO.class).asEagerSingleton();
        bind(RecommendationHistoryDAO.class).asEagerSingleton();
    }

    protected void configureSecurityResources() {
        // Bound with toInstance, so every injection of SecurityConfig receives this same
        // Configuration object.
        bind(SecurityConfig.class).toInstance(new Configuration());
        bind(CertificateManager.class).toInstance(new CertificateManager());
    }

    protected void installPersistenceModule(String unit, Properties persistenceProperties) {
        SupportToolJpaPersistModule jpaPersistModule = new SupportToolJpaPersistModule(unit);
        // The caller's properties go to the JPA module before it is installed, so they are part of
        // the persistence unit's setup.
        jpaPersistModule.properties(persistenceProperties);
        install(jpaPersistModule);
    }

    protected void installDefaultPersistenceModule() {
        Properties persistenceProperties = new Properties();
        // derby.system.home tells embedded Derby which directory holds its databases.
        persistenceProperties.put("derby.system.home", "/var/lib/smartsense/hst-server");
        installPersistenceModule(DEFAULT_PERSISTENCE_UNIT, persistenceProperties);
    }

    protected void configureBundleCache() {
        // Eager, so the provider and its injected Injector field exist as soon as the injector is
        // built.
        bind(BundleCacheProvider.class).asEagerSingleton();
    }

    protected void configureHelperResources() {
        bind(BundleHelper.class).toInstance(new BundleHelper());
        // The anonymous subclass changes only how recommendations are fetched for a bundle;
        // everything else comes from RecommendationGatewayImpl.
        bind(RecommendationGateway.class).toInstance(new RecommendationGatewayImpl(){
            @Override
            protected RecommendationGatewayResponse gatewayDownloadRecommendations(BundleEntity bundle) {
                // For a bundle with id "b1" this looks for /tmp/recommendations/b1.json.
                File path = new File("/tmp/recommendations/" + bundle.getId() + ".json");
                if (!path.exists()) {
                    // With no local file, the inherited download runs unchanged.
                    return super.gatewayDownloadRecommendations(bundle);
                }
                try {
                    // The local file is used only when its owner name equals the user running this
                    // JVM; a file owned by anyone else is ignored and the download runs instead.
                    if (!Files.getOwner(path.toPath()).getName().equals(System.getProperty("user.name"))) {
                        return super.gatewayDownloadRecommendations(bundle);
                    }
                    // The whole file content becomes the response, using the single-argument
                    // constructor.
                    return new RecommendationGatewayResponse(
                            FileUtils.readFileToString(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any I/O failure while reading the owner or the content produces a 500
                    // response; it does not fall back to the download.
                    return new RecommendationGatewayResponse(500, "Failed to retrieve content", null);
                }
            }
        });
        bind(RecommendationsHelper.class).toInstance(new RecommendationsHelper());
        bind(RecommendationHistoryHelper.class).toInstance(new RecommendationHistoryHelper());

    }
}
