/*
 * Starts and stops the shared scheduler for configured timer tasks. On daemon start it reads the
 * task names, builds a thread pool sized from configuration, stores it in the global context, and
 * schedules one TimerTask per name. Each task later looks the executor up at that same context
 * path to reschedule itself. The executor must therefore be stored before any task is scheduled,
 * and removing it on stop ends every task's chain.
 */
package zero.timer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.util.DisposerThreadFactory;

public class TimerService {

  private final static String TMP_EXECUTOR = "/tmp/config/timer/executor";
  public final static String CONFIG_TIMER_POOL_SIZE = "/config/timer/poolSize";
  public final static String CONFIG_TIMER_TASKS = "/config/timer/tasks";

  private final static String CLASS_NAME = TimerService.class.getName();
  private static Logger logger = Logger.getLogger(CLASS_NAME, TimerService.class.getPackage().getName() + ".messages");

  public void onStartDaemon(){
    List<String> names = GlobalContext.zlist(CONFIG_TIMER_TASKS,false);
    // With no configured tasks no executor is created or stored, so onStop later finds nothing to
    // shut down.
    if (names != null && names.size() > 0){
      int poolSize = ((Number)GlobalContext.zget(CONFIG_TIMER_POOL_SIZE)).intValue();
      ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(poolSize, new DisposerThreadFactory("zero.timer"));
      // Delayed runs still waiting when shutdown begins are dropped rather than run.
      executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
      executor.setKeepAliveTime(5, TimeUnit.SECONDS);
      // Must come before the loop, because scheduleNextExecution schedules nothing when this path
      // holds no executor.
      GlobalContext.zput(TMP_EXECUTOR,executor);
      for(String name : names){
        Map<String,Object> data = (Map<String,Object>)GlobalContext.zget(CONFIG_TIMER_TASKS+"/"+name,null);
        // The delay is a count of seconds, as the setScheduleDelay call below applies.
        Long delay = (Long)data.get("delay");
        Map<String,Object> instanceData = (Map<String,Object>)data.get("instanceData");
        TimerTask task = new TimerTask(name,instanceData);
        if (logger.isLoggable(Level.FINE)){
          LogHelper.log(logger, Level.FINE, CLASS_NAME, "onStartDaemon", "Scheduling task {0} with delay period {1} second(s)", new Object[]{name,delay});
        }
        task.setScheduleDelay(delay,TimeUnit.SECONDS);
        // Passing true makes the first run start at zero delay; later runs wait the configured
        // delay, e.g. 60 seconds.
        task.scheduleNextExecution(true);
      }
    }
  }

  public void onStop(){
    final ScheduledExecutorService executor = (ScheduledExecutorService) GlobalContext.zget(TMP_EXECUTOR);
    if (executor != null){
      // Read as milliseconds by awaitTermination below.
      final Integer timeout = (Integer)GlobalContext.zget("/event/timeout");
      // Paired with shutdownFinished at the end of the thread, which runs even if the wait is
      // interrupted.
      ShutdownCounter.startShutdown();
      // The wait runs on its own thread, so onStop returns without blocking for up to the timeout.
      Thread t = new Thread("shutdown timer service") {
        @Override
        public void run() {
          executor.shutdown();
          try {
            // An interrupt ends the wait early; cleanup still continues below.
            executor.awaitTermination(timeout, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e) {
          }
          // From here on scheduleNextExecution finds no executor, so no task can queue another
          // run.
          GlobalContext.zdelete(TMP_EXECUTOR);
          ShutdownCounter.shutdownFinished();
        }
      };
      t.start();
    }
  }

}
