/*
 * Collects JVM, thread pool and JDBC pool statistics into ring buffers on a repeating schedule.
 * Configuration reads the enable., interval. and history. preferences and stores one command per
 * category in commands, keyed "jvm", "threadpool" or "jdbcpool". doStart queues each command on
 * the "DefaultThreadPool" thread pool, and each run queues its own next run through
 * rescheduleOrEnd until its history is -1 or the kernlet stops. The pool commands keep one
 * RingBuffer per pool name in threadpools or jdbcpools, locking those maps, while JVM samples all
 * go into jvmStatsRing. Reconfiguration updates or creates commands, resizes their buffers and
 * disables categories that are no longer enabled. doStart also registers a management object
 * through ManagementHelper, and doStop unregisters it.
 */
package com.obnefen.eas.management3.kernlet;

import com.obnefen.eas.api.management.servermodel.JVMStatsImpl;
import com.obnefen.eas.api.mbeans.factory.MBeanFactory;
import com.obnefen.eas.api.service.J2EEManagementService;
import com.obnefen.eas.jdbcpool.management.JDBCPoolStats;
import com.obnefen.eas.jdbcpool.management.JDBCPooledDataSourceMOMBean;
import com.obnefen.eas.jdbcpool.management.JDBCResourceMOMBean;
import com.obnefen.eas.management.kernlet.DefaultJVMMOMBean;
import com.obnefen.eas.management3.kernlet.stats.JDBCPoolStat;
import com.obnefen.eas.management3.kernlet.stats.JVMStat;
import com.obnefen.eas.management3.kernlet.stats.ThreadPoolStat;
import com.obnefen.eas.threadpool.ThreadPoolMOMBean;
import com.obnefen.eas.threadpool.ThreadPoolResourceMOMBean;
import com.obnefen.eas.threadpool.ThreadPoolStats;
import com.obnefen.eas.util.AbstractEASKernlet;
import com.obnefen.eas.util.Util;
import com.obnefen.eas.util.prefs.BackendStoreException;
import com.obnefen.eas.util.prefs.ObnefenPreferences;
import com.obnefen.kernlet.KernletConfigurationException;
import com.obnefen.kernlet.KernletDestroyException;
import com.obnefen.kernlet.KernletInitException;
import com.obnefen.kernlet.KernletStartException;
import com.obnefen.kernlet.KernletStopException;
import com.obnefen.util.Command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.BoundaryStatistic;
import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.RangeStatistic;

import org.apache.log4j.Category;

/*
 * configuration example: enable.all=true enable.jvm=true
 * interval.all=10 interval.threadpool=5 history.jvm=20 history.threadpool=10
 * 
 */

public class StatisticsKernlet extends AbstractEASKernlet {

	static Category log = Category.getInstance(StatisticsKernlet.class.getName());

	/**
	 * One buffer for all JVM samples, created by configureJVM; JVMStatisticsCommand.execute and
	 * disable use it directly.
	 */
	protected RingBuffer jvmStatsRing;
	/**
	 * Thread pool name to RingBuffer of ThreadPoolStat. Every read and write here takes the lock
	 * on this map, and the thread pool command rebuilds its keys from the names the MBean reports.
	 */
	protected Map threadpools = new HashMap();
	/**
	 * JDBC pooled data source name to RingBuffer of JDBCPoolStat, locked and rebuilt the same way
	 * as threadpools.
	 */
	protected Map jdbcpools = new HashMap();
	/**
	 * Category key to its command; doStart and the reconfiguration pass cast every value to
	 * AbstractStatCommand.
	 */
	protected Map commands = new HashMap();
	/**
	 * Set by doStop and read by rescheduleOrEnd on pool threads, so the next run after a stop
	 * clears scheduled instead of queuing another run.
	 */
	protected volatile boolean stopped;

	/**
	 * Created in doStart; doStop checks it for null before unregistering.
	 */
	protected ManagementHelper managementHelper;

	public StatisticsKernlet() {
		super();
		setName("StatisticsKernlet");
	}

	@Override
	protected void doInit() throws KernletInitException {
		super.doInit();
	}

	@Override
	protected void doConfigure() throws KernletConfigurationException {
		internalConfigure(false);
	}

	protected void doReConfigure() throws KernletConfigurationException {
		internalConfigure(true);
	}

	/**
	 * Collects every preference key starting with "enable.". When "enable.all" is among them, all
	 * three categories get the shared settings; otherwise each key whose boolean value is true
	 * configures its own category with its own interval and history, each defaulting to 10.
	 */
	protected void internalConfigure(boolean reconfig) throws KernletConfigurationException {
		Set configuredCategories = new HashSet();
		try {
			List enableList = new ArrayList();
			String[] keys = preferences.keys();
			for (int i = 0; i < keys.length; i++) {
				if (keys[i].startsWith("enable.")) {
					enableList.add(keys[i]);
				}
			}
			// The branch depends on the key being present, not on its value, so enable.all=false
			// still enables everything and skips both the per-category keys and the disabling pass
			// below.
			if (enableList.contains("enable.all")) {
				enableAll(reconfig);
			} else {
				Iterator iter = enableList.iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// A key set to false leaves its category out of configuredCategories, so on
					// reconfiguration its command is disabled below.
					boolean enable = preferences.getBoolean(key, false);
					if (enable) {
						int dotIdx = key.indexOf(".");
						// Uses the text after the first dot, so "enable.jvm" gives "jvm". Names
						// other than threadpool, jvm and jdbcpool are skipped.
						String name = key.substring(dotIdx + 1);
						if ("threadpool".equals(name)) {
							int interval = preferences.getInt("interval.threadpool", 10);
							int history = preferences.getInt("history.threadpool", 10);
							configureThreadpool(reconfig, interval, history);
							configuredCategories.add("threadpool");
						} else if ("jvm".equals(name)) {
							int interval = preferences.getInt("interval.jvm", 10);
							int history = preferences.getInt("history.jvm", 10);
							configureJVM(reconfig, interval, history);
							configuredCategories.add("jvm");
						} else if ("jdbcpool".equals(name)) {
							int interval = preferences.getInt("interval.jdbcpool", 10);
							int history = preferences.getInt("history.jdbcpool", 10);
							configureJdbcpool(reconfig, interval, history);
							configuredCategories.add("jdbcpool");
						}
					}
				}
				//disable those that where previously enabled, 
				//but whos enablings has been removed when reconfiguring
				if (reconfig) {
					// Example: if jvm and threadpool were running and only enable.threadpool=true
					// remains, the jvm command gets disable(). That sets its history to -1 so it
					// ends after its next run and clears its buffer. It stays in commands.
					Set runningCategories = commands.keySet();
					Iterator iter2 = runningCategories.iterator();
					while (iter2.hasNext()) {
						String cmdKey = (String) iter2.next();
						if (!configuredCategories.contains(cmdKey)) {
							AbstractStatCommand cmd = (AbstractStatCommand) commands.get(cmdKey);
							cmd.disable();
						}
					}
				}
			}
		} catch (BackendStoreException e) {
			// Errors from the preference store are printed, not rethrown as
			// KernletConfigurationException.
			e.printStackTrace();
		}
	}

	/*
	 * Enables Statistics of all categories. All categories are configured with
	 * same interval and history specified by; interval.all and history.all.
	 */
	protected void enableAll(boolean reconfig) {
		// Each defaults to a 10-second interval and 10 entries of history.
		int interval = preferences.getInt("interval.all", 10);
		int history = preferences.getInt("history.all", 10);

		configureThreadpool(reconfig, interval, history);
		configureJVM(reconfig, interval, history);
		configureJdbcpool(reconfig, interval, history);

	}

	/**
	 * On first configuration the command is only stored; doStart schedules everything in commands.
	 * On reconfiguration the command is created or updated and scheduled here unless it is already running.
	 */
	protected void configureJdbcpool(boolean reconfig, int interval, int history) {
		if (reconfig) {
			AbstractStatCommand cmd = (AbstractStatCommand) commands.get("jdbcpool");
			if (cmd == null) {
				cmd = new JdbcpoolStatisticsCommand(interval, history);
				commands.put("jdbcpool", cmd);
			} else {
				cmd.setHistory(history);
				cmd.setInterval(interval);
			}
			// A command disabled earlier gets a non-negative history back here. If its last run
			// has not yet ended the chain, scheduled is still true, so nothing new is queued and
			// that pending run keeps the chain going.
			scheduleIfIdle(cmd);

			// Existing pool buffers are resized to the new history. Shrinking drops the oldest
			// samples, and a size of zero or more re-enables a buffer cleared by disable.
			synchronized (jdbcpools) {
				Iterator iter = jdbcpools.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					RingBuffer rb = (RingBuffer) jdbcpools.get(key);
					rb.changeSize(history);
				}
			}
		} else {
			// No pool buffers are made here; the command creates them on its first run in
			// updatePoolList.
			Command cmd = new JdbcpoolStatisticsCommand(interval, history);
			commands.put("jdbcpool", cmd);
		}
	}

	/**
	 * Same steps as configureJdbcpool for the "threadpool" command and the threadpools buffers.
	 * First configuration only stores the command for doStart. Reconfiguration updates or creates
	 * it, queues it if idle and resizes every pool buffer.
	 */
	protected void configureThreadpool(boolean reconfig, int interval, int history) {
		if (reconfig) {
			AbstractStatCommand cmd = (AbstractStatCommand) commands.get("threadpool");
			if (cmd == null) {
				cmd = new ThreadpoolStatisticsCommand(interval, history);
				commands.put("threadpool", cmd);
			} else {
				cmd.setHistory(history);
				cmd.setInterval(interval);
			}
			scheduleIfIdle(cmd);

			synchronized (threadpools) {
				Iterator iter = threadpools.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					RingBuffer rb = (RingBuffer) threadpools.get(key);
					rb.changeSize(history);
				}
			}
		} else {
			Command cmd = new ThreadpoolStatisticsCommand(interval, history);
			commands.put("threadpool", cmd);
		}

	}

	/**
	 * Like the pool variants, but for the single jvmStatsRing. Reconfiguration resizes the buffer
	 * or creates it if absent, while first configuration replaces it with a new empty buffer of
	 * history entries.
	 */
	protected void configureJVM(boolean reconfig, int interval, int history) {
		if (reconfig) {
			AbstractStatCommand cmd = (AbstractStatCommand) commands.get("jvm");
			if (cmd == null) {
				cmd = new JVMStatisticsCommand(interval, history);
				commands.put("jvm", cmd);
			} else {
				cmd.setHistory(history);
				cmd.setInterval(interval);
			}
			scheduleIfIdle(cmd);

			if (jvmStatsRing == null) {
				jvmStatsRing = new RingBuffer(history);
			} else {
				jvmStatsRing.changeSize(history);
			}

		} else {
			Command cmd = new JVMStatisticsCommand(interval, history);
			commands.put("jvm", cmd);

			jvmStatsRing = new RingBuffer(history); // we only need one
													// ringbuffer for jvm statcollecting

		}

	}

	@Override
	protected void doStart() throws KernletStartException {
		super.doStart();
		// Cleared before scheduling so queued runs keep rescheduling. A restart after doStop
		// resumes commands whose chains ended, because rescheduleOrEnd reset their scheduled flag
		// to false.
		stopped = false;

		// A failure while setting up the management object is only logged; collection below is
		// scheduled either way.
		try {
			J2EEManagementService mgmtService = getJ2EEManagementService();
			this.managementHelper = new ManagementHelper(mgmtService.getMBeanServer(), mgmtService.getServerNamePart());
			this.managementHelper.loadMO(this.preferences);
		} catch (Exception e) {
			log.warn("Statistics module failed to initialize its management aspect", e);
		}

		// Every value was put into commands by a configure method as one of the three command
		// subclasses.
		Iterator iter = commands.values().iterator();
		while (iter.hasNext()) {

			AbstractStatCommand command = (AbstractStatCommand) iter.next();

			scheduleIfIdle(command);
		}

	}

	@Override
	protected void doStop() throws KernletStopException {
		super.doStop();
		// Nothing here removes queued runs; each one still collects once, then rescheduleOrEnd
		// sees stopped and clears scheduled.
		stopped = true;

		try {
			if (this.managementHelper != null)
				this.managementHelper.unregisterManagedObjects();
		} catch (Exception e) {
			log.warn("JDBC module failed to unregister ManagedObjects", e);
		}
	}

	@Override
	protected void doDestroy() throws KernletDestroyException {
		super.doDestroy();
	}

	/**
	 * Queues cmd on the DefaultThreadPool to run interval seconds from now, so an interval of 10
	 * gives now plus 10000 ms, unless a run is already pending. The scheduled flag is checked and
	 * set while holding cmd's lock, which keeps each command to a single chain of runs.
	 */
	private void scheduleIfIdle(AbstractStatCommand cmd) {
		synchronized (cmd) {
			if (!cmd.scheduled) {
				cmd.scheduled = true;
				getThreadPool("DefaultThreadPool").executeLater(cmd, new Date(System.currentTimeMillis() + cmd.getInterval() * 1000));
			}
		}
	}

	/**
	 * Called at the end of each execute, whether or not sampling succeeded. It queues the next run
	 * while the command is still enabled and the kernlet is running. Otherwise it clears scheduled
	 * under the same lock scheduleIfIdle uses, so a later scheduleIfIdle can start a new chain.
	 */
	private void rescheduleOrEnd(AbstractStatCommand cmd) {
		synchronized (cmd) {
			if (cmd.getHistory() != -1 && !stopped) {
				getThreadPool("DefaultThreadPool").executeLater(cmd, new Date(System.currentTimeMillis() + cmd.getInterval() * 1000));
			} else {
				cmd.scheduled = false;
			}
		}
	}

	/**
	 * State shared by the three collectors. interval is the number of seconds between runs.
	 * history sets the size of new buffers, and -1 marks the command to stop. scheduled is read
	 * and written under the command's own lock in scheduleIfIdle and rescheduleOrEnd.
	 */
	abstract class AbstractStatCommand implements Command {

		protected int interval;
		protected int history;
		boolean scheduled;

		public AbstractStatCommand(int interval, int history) {
			this.interval = interval;
			this.history = history;
		}

		public int getHistory() {
			return history;
		}

		public void setHistory(int history) {
			this.history = history;
		}

		public int getInterval() {
			return interval;
		}

		public void setInterval(int interval) {
			this.interval = interval;
		}

		public abstract void disable();

		public abstract void execute();
	}

	class JdbcpoolStatisticsCommand extends AbstractStatCommand {

		/**
		 * Looked up on the first run and reused on later runs.
		 */
		MBeanServer mBeanserver;
		MBeanFactory factory;
		/**
		 * Pool count after the last updatePoolList. While it is zero, updatePoolList adds every
		 * reported name and does no removal pass.
		 */
		int nrOfJDBCPools = 0;

		public JdbcpoolStatisticsCommand(int interval, int history) {
			super(interval, history);

		}

		/**
		 * Marks the command to stop after its next run and empties and disables each pool buffer,
		 * so getData on them returns null. The buffers stay in jdbcpools so a later
		 * reconfiguration can resize them.
		 */
		public void disable() {
			setHistory(-1);
			synchronized (jdbcpools) {
				Iterator iter = jdbcpools.keySet().iterator();
				while (iter.hasNext()) {
					String poolName = (String) iter.next();
					RingBuffer jdbcpoolRing = (RingBuffer) jdbcpools.get(poolName);
					jdbcpoolRing.clear();
				}
			}

		}

		public void execute() {
			try {
				if (mBeanserver == null) {
					mBeanserver = getJ2EEManagementService().getMBeanServer();
					factory = new MBeanFactory(Util.getDomainName(), Util.getServerName(), mBeanserver);
				}

				JDBCResourceMOMBean jdbcResourceMOMBean = factory.getJDBCResourceMOMBean();
				String[] jdbcPooledDSNames = jdbcResourceMOMBean.getJdbcPooledDataSourceNames();
				synchronized (jdbcpools) {
					// The pool list is rebuilt when the number of reported names differs from the
					// last count or a reported name has no buffer yet.
					if (nrOfJDBCPools != jdbcPooledDSNames.length || !jdbcpools.keySet().containsAll(Arrays.asList(jdbcPooledDSNames))) {
						updatePoolList(jdbcPooledDSNames);

					}

					// Each run records one sample per pool, stamped with the current time, at the
					// front of that pool's buffer.
					Iterator iter = jdbcpools.keySet().iterator();
					while (iter.hasNext()) {
						String poolName = (String) iter.next();
						JDBCPooledDataSourceMOMBean jdbcPooledDataSourceMOMBean = factory.getJDBCPooledDataSourceMOMBean(poolName);
						RingBuffer jdbcpoolRing = (RingBuffer) jdbcpools.get(poolName);

						JDBCPoolStats stats = (JDBCPoolStats) jdbcPooledDataSourceMOMBean.getStats();
						JDBCPoolStat poolStat = new JDBCPoolStat();
						poolStat.setDate(new Date());
						poolStat.setUsedPooledConnections(stats.getUsedPooledConnections().getCount());
						poolStat.setFreePooledConnections(stats.getFreePooledConnections().getCount());
						poolStat.setMaxPooledConnections(stats.getMaxPooledConnections().getCount());

						jdbcpoolRing.add(poolStat);
					}
				}
			} catch (Exception e) {
				// Any exception ends sampling for the remaining pools in this run but still falls
				// through to rescheduleOrEnd, so one failure does not end the schedule.
				log.warn("Failed to collect JDBC pool statistics", e);
			}

			// Each run schedules the next one interval seconds after it finishes. A history of -1
			// set by disable(), or stopping the kernlet, ends the chain.
			rescheduleOrEnd(this);

		}

		/**
		 * Runs while execute holds the jdbcpools lock. Example: with buffers for A and B and
		 * reported names B and C, C gets a new empty RingBuffer of the current history, A and its
		 * samples are dropped, B keeps its buffer, and the count becomes 2.
		 */
		protected void updatePoolList(String[] jdbcPooledDSNames) {
			List poolsToAdd = new ArrayList();
			List poolsToRemove = new ArrayList();
			if (nrOfJDBCPools == 0) {
				for (int i = 0; i < jdbcPooledDSNames.length; i++) {
					poolsToAdd.add(jdbcPooledDSNames[i]);
				}
			} else {
				//find out which are new
				for (int i = 0; i < jdbcPooledDSNames.length; i++) {
					if (!jdbcpools.containsKey(jdbcPooledDSNames[i])) {
						poolsToAdd.add(jdbcPooledDSNames[i]);
					}
				}
				//find out which have been removed
				List tmpJdbcPoolNames = new ArrayList();
				for (int i = 0; i < jdbcPooledDSNames.length; i++) {
					tmpJdbcPoolNames.add(jdbcPooledDSNames[i]);
				}
				Iterator iter = jdbcpools.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					if (!tmpJdbcPoolNames.contains(key)) {
						poolsToRemove.add(key);
					}
				}
			}
			//remove those who have been removed
			Iterator iter = poolsToRemove.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				jdbcpools.remove(key);
			}
			// add the new ones
			iter = poolsToAdd.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				RingBuffer rb = new RingBuffer(history);
				jdbcpools.put(key, rb);
			}
			nrOfJDBCPools = jdbcpools.keySet().size();

		}
	}

	/**
	 * Thread pool version of JdbcpoolStatisticsCommand: it records active, current, queued and
	 * maximum thread counts per pool into threadpools.
	 */
	class ThreadpoolStatisticsCommand extends AbstractStatCommand {

		MBeanServer mBeanserver;
		MBeanFactory factory;
		int nrOfThreadPools = 0;

		public ThreadpoolStatisticsCommand(int interval, int history) {
			super(interval, history);

		}

		/**
		 * Sets the stop marker and empties and disables every thread pool buffer while holding the
		 * threadpools lock; the buffers stay in the map.
		 */
		public void disable() {
			setHistory(-1);
			synchronized (threadpools) {
				Iterator iter = threadpools.keySet().iterator();
				while (iter.hasNext()) {
					String poolName = (String) iter.next();
					RingBuffer threadpoolRing = (RingBuffer) threadpools.get(poolName);
					threadpoolRing.clear();
				}
			}

		}

		public void execute() {
			try {
				if (mBeanserver == null) {
					mBeanserver = getJ2EEManagementService().getMBeanServer();
					factory = new MBeanFactory(Util.getDomainName(), Util.getServerName(), mBeanserver);
				}

				ThreadPoolResourceMOMBean tpResourceMOMBean = factory.getThreadPoolResourceMOMBean();
				String[] threadPoolNames = tpResourceMOMBean.getThreadPoolNames();

				synchronized (threadpools) {
					// The thread pool list is rebuilt when the number of names changes or a name has no
					// buffer yet, as in the JDBC command.
					if (nrOfThreadPools != threadPoolNames.length || !threadpools.keySet().containsAll(Arrays.asList(threadPoolNames))) {
						updatePoolList(threadPoolNames);
					}

					Iterator iter = threadpools.keySet().iterator();
					while (iter.hasNext()) {
						String poolName = (String) iter.next();
						ThreadPoolMOMBean threadPoolMOMBean = factory.getThreadPoolMOMBean(poolName);
						RingBuffer threadpoolRing = (RingBuffer) threadpools.get(poolName);

						ThreadPoolStats stats = (ThreadPoolStats) threadPoolMOMBean.getStats();
						ThreadPoolStat poolStat = new ThreadPoolStat();
						poolStat.setDate(new Date());
						poolStat.setActiveThreads(stats.getActiveThreads().getCount());
						poolStat.setCurrentThreads(stats.getCurrentThreads().getCount());
						poolStat.setJobsInQueue(stats.getJobsInQueue().getCount());
						poolStat.setMaxThreads(stats.getMaxThreads().getCount());

						// The message is built only when debug logging is on.
						if (log.isDebugEnabled()) {
							log.debug(new StringBuffer("Threadpool stat, name=").append(poolName).append(", active=").append(poolStat.getActiveThreads()).append(", allocated=").append(poolStat.getCurrentThreads()).append(", queued=").append(poolStat.getJobsInQueue())
									.append(", max=").append(poolStat.getMaxThreads()).toString());
						}
						threadpoolRing.add(poolStat);
					}
				}
			} catch (Exception e) {
				log.warn("Failed to collect thread pool statistics", e);
			}

			rescheduleOrEnd(this);

		}

		/**
		 * Same add-and-remove diff as the JDBC version, keyed by thread pool name and run under
		 * the threadpools lock.
		 */
		protected void updatePoolList(String[] threadPoolNames) {
			List poolsToAdd = new ArrayList();
			List poolsToRemove = new ArrayList();
			if (nrOfThreadPools == 0) {
				for (int i = 0; i < threadPoolNames.length; i++) {
					poolsToAdd.add(threadPoolNames[i]);
				}
			} else {
				//find out which are new
				for (int i = 0; i < threadPoolNames.length; i++) {
					if (!threadpools.containsKey(threadPoolNames[i])) {
						poolsToAdd.add(threadPoolNames[i]);
					}
				}
				//find out which have been removed
				List tmpThreadPoolNames = new ArrayList();
				for (int i = 0; i < threadPoolNames.length; i++) {
					tmpThreadPoolNames.add(threadPoolNames[i]);
				}
				Iterator iter = threadpools.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					if (!tmpThreadPoolNames.contains(key)) {
						poolsToRemove.add(key);
					}
				}
			}
			//remove those who have been removed
			Iterator iter = poolsToRemove.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				threadpools.remove(key);
			}
			// add the new ones
			iter = poolsToAdd.iterator();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				RingBuffer rb = new RingBuffer(history);
				threadpools.put(key, rb);
			}
			nrOfThreadPools = threadpools.keySet().size();

		}
	}

	/**
	 * Each run samples the heap size figures and uptime of the default JVM managed object into
	 * jvmStatsRing.
	 */
	class JVMStatisticsCommand extends AbstractStatCommand {

		MBeanServer mBeanserver;
		MBeanFactory factory;

		public JVMStatisticsCommand(int interval, int history) {
			super(interval, history);

		}

		/**
		 * Clears and disables the shared jvmStatsRing; reconfiguring the jvm category resizes it,
		 * which re-enables it for a history of zero or more.
		 */
		public void disable() {
			setHistory(-1);
			jvmStatsRing.clear();
		}

		public void execute() {
			try {
				if (mBeanserver == null) {
					mBeanserver = getJ2EEManagementService().getMBeanServer();
					factory = new MBeanFactory(Util.getDomainName(), Util.getServerName(), mBeanserver);
				}

				DefaultJVMMOMBean jvmMBean = factory.getDefaultJVMMOMBean();
				JVMStatsImpl stats = (JVMStatsImpl) jvmMBean.getStats();
				// The heap statistic supplies the current value and water marks through its
				// RangeStatistic view and the bounds through BoundaryStatistic.
				BoundedRangeStatistic brs = stats.getHeapSize();
				JVMStat jvmStat = new JVMStat();
				jvmStat.setDate(new Date());
				jvmStat.setHeapSize(((RangeStatistic) brs).getCurrent());
				jvmStat.setHeapSizeHighWaterMark(((RangeStatistic) brs).getHighWaterMark());
				jvmStat.setHeapSizeLowerBound(((BoundaryStatistic) brs).getLowerBound());
				jvmStat.setHeapSizeLowerWaterMark(((RangeStatistic) brs).getLowWaterMark());
				jvmStat.setHeapSizeUpperBound(((BoundaryStatistic) brs).getUpperBound());
				jvmStat.setUpTime(stats.getUpTime().getCount());

				jvmStatsRing.add(jvmStat);
			} catch (Exception e) {
				log.warn("Failed to collect JVM statistics", e);
			}

			rescheduleOrEnd(this);

		}
	}

	/**
	 * Manages the kernlet's managed object. loadMO creates a StatisticsKernletMO, bound to this
	 * kernlet, under the statistics kernlet object name for serverName and configures it from the
	 * preferences. unregisterManagedObjects, called from doStop, unregisters it.
	 */
	class ManagementHelper {

		MBeanServer mbeanServer;
		String serverName;

		StatisticsKernletMO statisticsKernletMo;

		ManagementHelper(MBeanServer mbeanServer, String serverName) {
			this.mbeanServer = mbeanServer;
			this.serverName = serverName;
		}

		protected void loadMO(ObnefenPreferences poolDefPrefs) throws Exception {

			statisticsKernletMo = new StatisticsKernletMO(mbeanServer, new ObjectName(com.obnefen.eas.api.management.servermodel.Util.createStatisticsKernletName(serverName, null)), StatisticsKernlet.this);

			statisticsKernletMo.configure(poolDefPrefs);

		}

		protected void unregisterManagedObjects() throws Exception {
			// If loadMO never created the object, this call throws and doStop logs the exception.
			statisticsKernletMo.unregister();

		}

	}

}
