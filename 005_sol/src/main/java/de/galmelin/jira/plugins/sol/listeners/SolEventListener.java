/*
 * Connects the plugin to the host event bus. As a Spring bean it registers itself with the
 * EventPublisher once its properties are set, and unregisters when the bean is destroyed. While
 * registered, it reacts to this plugin's own enable event by flushing Active Objects caches,
 * registering the two job runners and scheduling their jobs. On the disable event it removes the
 * schedules and the runners in reverse order. Issue events are passed to the internal event
 * handler service only while the license checker reports a valid license.
 */
package de.galmelin.jira.plugins.sol.listeners;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;

import de.galmelin.jira.plugins.sol.ao.dao.SolAccountDao;
import de.galmelin.jira.plugins.sol.licensing.LicenseValidityChecker;
import de.galmelin.jira.plugins.sol.scheduler.SolScheduleManager;
import de.galmelin.jira.plugins.sol.scheduler.impl.SolEventTaskJobRunner;
import de.galmelin.jira.plugins.sol.scheduler.impl.SolOperationTaskJobRunner;
import de.galmelin.jira.plugins.sol.services.SolInternalEventHandlerService;
import de.galmelin.jira.plugins.sol.services.SolInternalRestCallService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@ExportAsService
public class SolEventListener implements InitializingBean, DisposableBean {

	private static final Logger					LOG						= LoggerFactory.getLogger(SolEventListener.class);
	/**
	 * Compared with the plugin key carried by enable and disable events, so events for any other
	 * plugin are logged and otherwise ignored.
	 */
	private static final String					PLUGIN_KEY				= "de.galmelin.jira.plugins.scheduled-operations-layer";

	private final SolEventTaskJobRunner			solEventTaskJobRunner;
	private final SolOperationTaskJobRunner		solOperationTaskJobRunner;
	private final SolAccountDao					solAccountDao;
	private final LicenseValidityChecker		licenseValidityChecker;
	private final SolScheduleManager				solScheduleManager;
	private final SolInternalEventHandlerService solInternalEventHandlerService;

	/**
	 * Host services are imported into the plugin context by the Spring scanner rather than
	 * provided by the plugin itself.
	 */
	@ComponentImport
	private final EventPublisher					eventPublisher;
	@ComponentImport
	private final SchedulerService					schedulerService;
	@ComponentImport
	private final ActiveObjects						ao;

	@Autowired
	public SolEventListener(
			final SolInternalEventHandlerService solInternalEventHandlerService,
			final SolScheduleManager solScheduleManager,
			final SolEventTaskJobRunner solEventTaskJobRunner,
			final SolOperationTaskJobRunner solOperationTaskJobRunner,
			final SolAccountDao solAccountDao,
			final SolInternalRestCallService solRestCallService,
			final LicenseValidityChecker licenseValidityChecker,
			final EventPublisher eventPublisher,
			final SchedulerService schedulerService,
			final ActiveObjects ao) {
		this.solInternalEventHandlerService = solInternalEventHandlerService;
		this.solScheduleManager = solScheduleManager;
		this.solEventTaskJobRunner = solEventTaskJobRunner;
		this.solOperationTaskJobRunner = solOperationTaskJobRunner;
		this.solAccountDao = solAccountDao;
		this.licenseValidityChecker = licenseValidityChecker;
		this.eventPublisher = eventPublisher;
		this.schedulerService = schedulerService;
		this.ao = ao;

	}

	/**
	 * Unregisters from the event publisher, so no further events reach this bean after the
	 * container tears it down.
	 */
	@Override
	public void destroy() throws Exception {
		unregisterListener();
	}

	/**
	 * Registration happens here rather than in the constructor, once Spring has set all properties
	 * of the bean.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		registerListener();
	}

	/**
	 * Launch is tied to the enable event for this plugin's key. Any exception is logged and
	 * swallowed, so a failed launch does not propagate into the event publisher.
	 */
	@EventListener
	public void onPluginEnabled(final PluginEnabledEvent event) {
		LOG.info("[TWXC]onPluginEnabled key: " + event.getPlugin().getKey());
		if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
			try {
				launch();
			}catch (final Exception e) {
				LOG.error("[TWXC]Could not launch correctly", e);
			}
		}
	}

	/**
	 * Mirrors onPluginEnabled: shutdown runs only for this plugin's key, and failures are logged
	 * rather than rethrown.
	 */
	@EventListener
	public void onPluginDisabling(final PluginDisablingEvent event) {
		LOG.info("[TWXC]onPluginDisabling key: " + event.getPlugin().getKey());
		if (PLUGIN_KEY.equals(event.getPlugin().getKey())) {
			try {
				shutdown();
			}catch (final Exception e) {
				LOG.error("[TWXC]Could not shutdown correctly", e);
			}

		}
	}

	/**
	 * Called for each issue event, with the license check running first every time; with an
	 * invalid license the event is dropped and only a debug line is logged.
	 */
	@EventListener
	public void onIssueEvent(final IssueEvent event) {
		if (!licenseValidityChecker.isLicenseValid()) {
			LOG.debug("[TWXC] onIssueEvent skipped, because licence is invalid");
			return;
		}
		solInternalEventHandlerService.handleIssueEvent(event);

	}

	// LAUNCH/SHUTDOWN

	private void launch() throws Exception {
		LOG.info("[TWXC]Launching Teamworkx Connector");
		// The Active Objects flush runs first, then runner registration and scheduling. An
		// exception in either step skips the rest and is logged by onPluginEnabled.
		initActiveObjects();
		registerJobRunners();
		LOG.info("[TWXC]launched successfully");
	}

	private void shutdown() throws Exception {
		LOG.info("[TWXC]Shutting down Teamworkx Connector");
		unregisterJobRunners();
		LOG.info("[TWXC]shut down complete");
	}

	// LISTENER

	private void registerListener() {
		LOG.info("[TWXC]registerListeners");
		eventPublisher.register(this);
	}

	private void unregisterListener() {
		LOG.info("[TWXC]unregisterListeners");
		eventPublisher.unregister(this);
	}

	// JOB RUNNER

	private void registerJobRunners() {
		LOG.info("[TWXC]registerJobRunners");
		// Both runners are registered under their job keys before either job is scheduled below.
		schedulerService.registerJobRunner(SolEventTaskJobRunner.SOL_EVENT_TASK_JOB_KEY, solEventTaskJobRunner);
		schedulerService.registerJobRunner(SolOperationTaskJobRunner.SOL_OPERATION_TASK_JOB_KEY, solOperationTaskJobRunner);
		solScheduleManager.scheduleEventTaskJob();
		solScheduleManager.scheduleOperationTaskJob();
	}

	private void unregisterJobRunners() {
		LOG.info("[TWXC]unregisterJobRunners");
		// Reverse of registerJobRunners: the jobs are unscheduled first, then their runners are
		// removed from the scheduler.
		solScheduleManager.unscheduleEventTaskJob();
		solScheduleManager.unscheduleOperationTaskJob();
		schedulerService.unregisterJobRunner(SolEventTaskJobRunner.SOL_EVENT_TASK_JOB_KEY);
		schedulerService.unregisterJobRunner(SolOperationTaskJobRunner.SOL_OPERATION_TASK_JOB_KEY);
	}

	// ACTIVE OBJECTS

	private void initActiveObjects() {
		LOG.info("[TWXC]initActiveObjects");
		// flushAll clears the cached entity state held by Active Objects.
		ao.flushAll();
	}

}
