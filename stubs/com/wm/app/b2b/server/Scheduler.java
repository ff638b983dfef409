/* Stand-in for the host server's scheduler services (pub.scheduler, wm.server.schedule): written from
   this project's callers; does the real work. */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * User tasks that run a named service at their times in this JVM: once (date, time), repeating
 * (interval in seconds, optional start and end, doNotOverlap) or complex (months, daysOfMonth,
 * daysOfWeek with Sunday = 1, hours and minutes, each empty for any, between optional start and
 * end). A task runs as its runAsUser with a copy of its inputs. The tasks are kept in
 * db/scheduler.xml of the server home, beside the database, so they outlive a restart; the
 * clock starts at the first use of a scheduler service.
 */
public class Scheduler {
    private static final String[] KEYS = {"taskID", "type", "service", "inputs", "runAsUser", "description",
        "date", "time", "interval", "doNotOverlap", "startDate", "startTime", "endDate", "endTime",
        "months", "daysOfMonth", "daysOfWeek", "hours", "minutes", "status", "nextRun"};

    private static final Map<String, IData> tasks = new LinkedHashMap<String, IData>();
    private static final Map<String, Thread> running = new LinkedHashMap<String, Thread>();
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private static Thread clock;

    /** Registers the services with the Service stand-in. */
    static void register() {
        for (String type : new String[] {"OneTime", "Repeating", "Complex"}) {
            final String t = type.equals("OneTime") ? "once" : type.equals("Repeating") ? "repeat" : "complex";
            Service.register("pub.scheduler:add" + type + "Task", p -> put(null, t, p));
            Service.register("pub.scheduler:update" + type + "Task", p -> put(ValuesEmulator.getString(p, "taskID"), t, p));
        }
        Service.register("pub.scheduler:getTaskIDs", p -> out("taskIDs", ids()));
        Service.register("pub.scheduler:getTaskInfo", p -> info(task(ValuesEmulator.getString(p, "taskID"))));
        Service.register("pub.scheduler:cancelTask", p -> change(p, null));
        Service.register("pub.scheduler:suspendTask", p -> change(p, "suspended"));
        Service.register("pub.scheduler:resumeTask", p -> change(p, "active"));
        Service.register("wm.server.schedule:getUserTask", p -> {
            IData t;
            synchronized (Scheduler.class) {
                load();
                t = tasks.get(ValuesEmulator.getString(p, "oid"));
            }
            IData o = t == null ? IDataFactory.create() : info(t);
            ValuesEmulator.put(o, "validOid", t == null ? "false" : "true");
            return o;
        });
    }

    private static synchronized IData put(String id, String type, IData p) throws Exception {
        load();
        if (id != null) task(id);
        IData t = IDataFactory.create();
        for (String k : KEYS) {
            Object v = ValuesEmulator.get(p, k);
            if (v != null) ValuesEmulator.put(t, k, v instanceof IData ? IDataUtil.deepClone((IData) v) : v);
        }
        if (id == null) id = Long.toString(ids.incrementAndGet(), 36);
        ValuesEmulator.put(t, "taskID", id);
        ValuesEmulator.put(t, "type", type);
        ValuesEmulator.put(t, "status", "active");
        if (ValuesEmulator.getString(t, "runAsUser") == null) ValuesEmulator.put(t, "runAsUser", "Administrator");
        if (type.equals("repeat") && ValuesEmulator.getString(t, "interval") == null)
            throw new ServiceException("A repeating task needs an interval");
        long next = next(t, System.currentTimeMillis() - 1000);
        if (next < 0 && "once".equals(type)) throw new ServiceException("The task's time is in the past");
        ValuesEmulator.put(t, "nextRun", Long.toString(next));
        tasks.put(id, t);
        save();
        IData o = out("taskID", id);
        ValuesEmulator.put(o, "taskAdded", "true");
        return o;
    }

    private static synchronized IData change(IData p, String status) throws Exception {
        load();
        IData t = task(ValuesEmulator.getString(p, "taskID"));
        if (status == null) tasks.remove(ValuesEmulator.getString(t, "taskID"));
        else {
            ValuesEmulator.put(t, "status", status);
            if (status.equals("active"))
                ValuesEmulator.put(t, "nextRun", Long.toString(next(t, System.currentTimeMillis() - 1000)));
        }
        save();
        return null;
    }

    private static synchronized String[] ids() throws Exception {
        load();
        return tasks.keySet().toArray(new String[0]);
    }

    private static synchronized IData task(String id) throws Exception {
        load();
        IData t = id == null ? null : tasks.get(id);
        if (t == null) throw new ServiceException("There is no task with the ID " + id);
        return t;
    }

    private static IData info(IData t) {
        IData o = IDataFactory.create();
        for (String k : KEYS) ValuesEmulator.put(o, k, ValuesEmulator.get(t, k));
        return o;
    }

    private static IData out(String key, Object value) {
        return IDataFactory.create(new Object[][] {{key, value}});
    }

    // ---- the clock ----

    /** Runs every due task once a second; a once task is gone after its run. */
    private static void tick() throws Exception {
        long now = System.currentTimeMillis();
        synchronized (Scheduler.class) {
            boolean changed = false;
            for (IData t : tasks.values().toArray(new IData[0])) {
                long next = Long.parseLong(ValuesEmulator.getString(t, "nextRun"));
                if (!"active".equals(ValuesEmulator.getString(t, "status")) || next < 0 || next > now) continue;
                String id = ValuesEmulator.getString(t, "taskID");
                Thread busy = running.get(id);
                if (!("true".equals(ValuesEmulator.getString(t, "doNotOverlap")) && busy != null && busy.isAlive())) {
                    running.put(id, start(t));
                }
                if ("once".equals(ValuesEmulator.getString(t, "type"))) tasks.remove(id);
                else ValuesEmulator.put(t, "nextRun", Long.toString(next(t, now)));
                changed = true;
            }
            if (changed) save();
        }
    }

    private static Thread start(IData t) throws Exception {
        final String svc = ValuesEmulator.getString(t, "service");
        final String user = ValuesEmulator.getString(t, "runAsUser");
        IData in = ValuesEmulator.getIData(t, "inputs");
        final IData input = in == null ? IDataFactory.create() : IDataUtil.deepClone(in);
        Thread th = new Thread(() -> {
            InvokeState.setCurrentState(new InvokeState());
            InvokeState.setCurrentUser(UserManager.getUser(user));
            try {
                Service.doInvoke(NSName.create(svc), input);
            } catch (Throwable e) {
                ServerAPI.logError(e);
            } finally {
                InvokeState.setCurrentState(null);
            }
        }, "Scheduler-" + svc);
        th.setDaemon(true);
        th.start();
        return th;
    }

    /** The first run time of the task after the given time, or -1 if it runs no more. */
    static long next(IData t, long after) {
        String type = ValuesEmulator.getString(t, "type");
        if ("once".equals(type)) {
            long at = time(ValuesEmulator.getString(t, "date"), ValuesEmulator.getString(t, "time"), after);
            return at > after ? at : -1;
        }
        long start = time(ValuesEmulator.getString(t, "startDate"), ValuesEmulator.getString(t, "startTime"), after);
        String endDate = ValuesEmulator.getString(t, "endDate");
        long end = endDate == null || endDate.length() == 0 ? Long.MAX_VALUE
            : time(endDate, ValuesEmulator.getString(t, "endTime"), after);
        long at;
        if ("repeat".equals(type)) {
            long step = Math.max(1, Long.parseLong(ValuesEmulator.getString(t, "interval").trim())) * 1000L;
            at = start > after ? start : start + ((after - start) / step + 1) * step;
        } else {
            at = complex(t, Math.max(start - 1, after));
        }
        return at >= 0 && at <= end ? at : -1;
    }

    private static long complex(IData t, long after) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(after);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, 1);
        for (int day = 0; day < 366 * 5; day++) {
            if (has(t, "months", c.get(Calendar.MONTH) + 1) && has(t, "daysOfMonth", c.get(Calendar.DAY_OF_MONTH))
                && has(t, "daysOfWeek", c.get(Calendar.DAY_OF_WEEK))) {
                for (int h = c.get(Calendar.HOUR_OF_DAY); h < 24; h++) {
                    if (!has(t, "hours", h)) continue;
                    int m0 = h == c.get(Calendar.HOUR_OF_DAY) ? c.get(Calendar.MINUTE) : 0;
                    for (int m = m0; m < 60; m++) {
                        if (has(t, "minutes", m)) {
                            c.set(Calendar.HOUR_OF_DAY, h);
                            c.set(Calendar.MINUTE, m);
                            return c.getTimeInMillis();
                        }
                    }
                }
            }
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
        }
        return -1;
    }

    private static boolean has(IData t, String key, int value) {
        String[] a = ValuesEmulator.getStringArray(t, key);
        if (a == null || a.length == 0) return true;
        for (String s : a) if (s != null && s.trim().equals(Integer.toString(value))) return true;
        return false;
    }

    /** yyyy/MM/dd and HH:mm:ss; a missing date means "now" (or today with a time). */
    private static long time(String date, String time, long now) {
        if ((date == null || date.length() == 0) && (time == null || time.length() == 0)) return now;
        try {
            if (date == null || date.length() == 0) date = new SimpleDateFormat("yyyy/MM/dd").format(now);
            if (time == null || time.length() == 0) time = "00:00:00";
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(date + " " + time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Dates are yyyy/MM/dd and times HH:mm:ss: " + date + " " + time);
        }
    }

    // ---- keeping the tasks ----

    private static File file() {
        // This stub keeps tasks in an XML file under the server home, whereas the host server
        // keeps its scheduled tasks in its database.
        return new File(new File(Server.getHomeDir(), "db"), "scheduler.xml");
    }

    /** Reads the kept tasks and starts the clock, once. */
    private static void load() throws Exception {
        // Here the kept tasks are read and the clock started only at the first scheduler call,
        // whereas the host server starts its scheduler with the server itself.
        if (clock != null) return;
        File f = file();
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                IData[] kept = (IData[]) ValuesEmulator.get(new IDataXMLCoder().decode(in), "tasks");
                if (kept != null)
                    for (IData t : kept) tasks.put(ValuesEmulator.getString(t, "taskID"), t);
            }
        }
        clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);
                    tick();
                } catch (Throwable e) {
                    ServerAPI.logError(e);
                }
            }
        }, "Scheduler");
        clock.setDaemon(true);
        clock.start();
    }

    private static void save() throws Exception {
        File f = file();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            new IDataXMLCoder().encode(out, out("tasks", tasks.values().toArray(new IData[0])));
        }
    }
}
