/*
 * A Runnable that carries out one named timer task per execution and then reschedules itself. Each
 * run copies the task's instance data and adds the name, activates the request zone, and fires
 * requestBegin, preInvoke and timer. It then fires postInvoke and requestEnd, deactivates the zone
 * and queues the next run on the executor stored in the global context. A true
 * "_immediateReschedule" in the timer result makes the next run start at once; otherwise the
 * configured delay applies. setScheduleDelay must be called before scheduling, since the delay and
 * unit are only set there.
 */
package zero.timer;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.logging.LogHelper;

public class TimerTask implements Runnable{
  
  private String name = null;
  private Map<String,Object> instanceData = null;
  private long delay;
  private TimeUnit timeUnit;

  private final static String CLASS_NAME = TimerTask.class.getName();
  private static Logger logger = Logger.getLogger(CLASS_NAME, TimerTask.class.getPackage().getName() + ".messages");

  public TimerTask(String name, Map<String,Object> instanceData){
    this.name = name;
    this.instanceData = instanceData;
  }
  
  public void run() {
    // A fresh map each run keeps handler changes from carrying into the stored instanceData or
    // later runs.
    Map<String,Object> taskData = new HashMap<String,Object>();
    if (instanceData != null){
      taskData.putAll(instanceData);
    }
    taskData.put("_taskName", name);
    // Stays false if any step fails, so a failed run is rescheduled with the normal delay.
    boolean immediateReschedule = false;
    RequestZoneHandler requestZoneHandler = null;
    try {
      requestZoneHandler = (RequestZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
      requestZoneHandler.activate();
      EventEngine.fire("requestBegin", null);
      EventEngine.fire("preInvoke", null);
      Map<String, Object> result = EventEngine.fire("timer", taskData);
      Object value  =  result.get("_immediateReschedule");
      // Parsed from toString, so both Boolean true and the string "true" count; anything else,
      // including "yes", counts as false.
      immediateReschedule = value == null ? false : Boolean.parseBoolean(value.toString()); 
    } catch (Error err){
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "CWPZA3101",new Object[]{name,err}, err);
      // Rethrown after logging; the finally blocks still run, so the next execution is queued
      // first.
      throw err;
    } catch (RuntimeException re){
      // Logged and not rethrown, so one failing run does not stop the task's schedule.
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "CWPZA3100", new Object[]{name,re}, re);
    } catch (FileNotFoundException e) {
      // Wrapped as unchecked, though the finally blocks still reschedule before it propagates.
      throw new RuntimeException("Handler not found", e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Method not found", e);
    } finally {
      try {
        // postInvoke goes through a dispatcher that ignores handler exceptions, so requestEnd
        // below still fires.
        EventEngine.fire("postInvoke", null, ignoreExceptionsDispatcher);
        EventEngine.fire("requestEnd", null);
      } catch (FileNotFoundException e) {
        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "", e);
      } catch (NoSuchMethodException e) {
        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "", e);
      } finally {
        // Null when the zone handler lookup or cast failed before assignment. Rescheduling then
        // happens after deactivation, on every path.
        if (requestZoneHandler != null) {
          requestZoneHandler.deactivate();
        }
        // reschedule next iteration of task
        scheduleNextExecution(immediateReschedule);
      }
    }

  }

  protected void setScheduleDelay(long delay,TimeUnit timeUnit){
    this.delay = delay;
    this.timeUnit = timeUnit;
  }

  protected void scheduleNextExecution(boolean noDelay){
    ScheduledExecutorService scheduler = (ScheduledExecutorService)GlobalContext.zget("/tmp/config/timer/executor");
    // Once the executor is removed or shut down, the task quietly stops rescheduling itself.
    if (scheduler != null && !scheduler.isShutdown()){
      // Delay counts from the end of this run, e.g. a 30-second delay means 30 seconds after run
      // finishes, not after it started.
      scheduler.schedule(this, noDelay ? 0 : delay, timeUnit);
    }
  }

  /**
   * One shared instance, used only for postInvoke.
   */
  private static EventDispatcher ignoreExceptionsDispatcher = new IgnoreExceptionsDispatcher();
  
}
