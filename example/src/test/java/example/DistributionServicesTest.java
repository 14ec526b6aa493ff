/*
 * Starts a host with a temporary home and the test JSON data, then checks which users have each
 * dashboard or filter as a favourite after a distribution service has run. One test leaves the
 * data file's services in place and polls until they have run on their own schedule. The other
 * tests clear those services, then create one service through the host's service registry and run
 * it directly, so the favourites come from that single run. Each test starts its own host and
 * keeps it in a field, so the @After method can stop it even when an assertion fails.
 */
package example;

import com.atlassian.jira.service.AbstractService;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.Dashboards;
import standin.Filters;
import standin.JiraData;

import java.io.File;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * 003_services and 004_services through the host: the data file's services run on their delay and fill the
 * users' favourites; the dashboard service's search properties and both services' exclusions.
 * Data: services-data.json (admin and fred are developers, mary is not).
 */
public class DistributionServicesTest {
    /**
     * Class name of the dashboard service, passed to the host's service registry, which creates
     * the service from it.
     */
    private static final String DASHBOARDS = "de.galmelin.jira.plugins.services.DashboardDistribution";

    /**
     * Gives each test a fresh, empty home directory.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Main host;

    private Main start(boolean withServices) throws Exception {
        // Loads the data from the test classpath; with false, its services are removed so nothing
        // runs on a delay and only the service the test runs itself changes favourites.
        JiraData data = JiraData.load(new File(getClass().getResource("/services-data.json").toURI()));
        if (!withServices) {
            data.services.clear();
        }
        host = new Main().port(0).home(home.getRoot()).data(data).start();
        return host;
    }

    @After
    public void stop() {
        // host is still null if start was never called or threw before assigning it; the check
        // keeps a NullPointerException from hiding the real failure.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    public void servicesOfTheDataFileRunAndDistribute() throws Exception {
        start(true);
        // Polls every 100 ms until both sets have at least two members and fails after ten
        // seconds; the exact sets are asserted only after the loop.
        long until = System.currentTimeMillis() + 10_000;
        while (favouritesOfFilter(11).size() < 2 || favouritesOfDashboard(5).size() < 2) {
            assertTrue("services did not run", System.currentTimeMillis() < until);
            Thread.sleep(100);
        }
        assertEquals(Set.of("admin", "fred"), favouritesOfDashboard(5));
        assertEquals(Set.of("fred", "mary"), favouritesOfFilter(11));
    }

    @Test
    public void dashboardsWithoutPropertiesGoToEveryUserWhoSeesThem() throws Exception {
        runDashboards("", "", "");
        assertEquals(Set.of(), favouritesOfDashboard(1));             // system default
        assertEquals(Set.of("fred", "mary"), favouritesOfDashboard(2)); // not to the owner admin
        assertEquals(Set.of("admin"), favouritesOfDashboard(3));      // group share: not mary
        assertEquals(Set.of(), favouritesOfDashboard(4));             // private
        assertEquals(Set.of("admin", "fred"), favouritesOfDashboard(5));
    }

    @Test
    public void dashboardNameNarrowsTheSearch() throws Exception {
        runDashboards("sales", "", "");
        assertEquals(Set.of(), favouritesOfDashboard(2));
        assertEquals(Set.of("admin", "fred"), favouritesOfDashboard(5));
    }

    @Test
    public void ownerUserNameNarrowsTheSearch() throws Exception {
        runDashboards("", "admin", "");
        assertEquals(Set.of("fred", "mary"), favouritesOfDashboard(2));
        assertEquals(Set.of(), favouritesOfDashboard(3));
        assertEquals(Set.of(), favouritesOfDashboard(5));
    }

    @Test
    public void descriptionNarrowsTheSearch() throws Exception {
        runDashboards("", "", "developer");
        assertEquals(Set.of("admin"), favouritesOfDashboard(3));
        assertEquals(Set.of(), favouritesOfDashboard(2));
    }

    @Test
    public void filtersGoToEveryUserWhoSeesThemExceptOwnerAndExistingFavourites() throws Exception {
        start(false);
        JiraData.Service def = new JiraData.Service();
        def.className = "de.galmelin.jira.plugins.services.FilterDistribution";
        // Runs the created service once, directly on the test thread, before the assertions.
        host.getServices().create(def).run();
        assertEquals(Set.of("fred", "mary"), favouritesOfFilter(11));
        assertEquals(Set.of("admin"), favouritesOfFilter(12));
        assertEquals(Set.of(), favouritesOfFilter(13));
        assertEquals(Set.of("fred", "admin"), favouritesOfFilter(14));
    }

    private void runDashboards(String name, String owner, String description) throws Exception {
        start(false);
        JiraData.Service def = new JiraData.Service();
        def.className = DASHBOARDS;
        // All three properties are always set; the tests pass an empty string for each criterion
        // that should not narrow the search.
        def.properties.put("dashboardname", name);
        def.properties.put("username", owner);
        def.properties.put("description", description);
        AbstractService service = host.getServices().create(def);
        service.run();
    }

    private Set<String> favouritesOfDashboard(long id) {
        // The set of user names that have this dashboard as a favourite, compared whole so that
        // any extra user fails the test.
        return host.getComponent(Dashboards.class).get(id).getFavouriteOf();
    }

    private Set<String> favouritesOfFilter(long id) {
        return host.getComponent(Filters.class).get(id).getFavouriteOf();
    }
}
