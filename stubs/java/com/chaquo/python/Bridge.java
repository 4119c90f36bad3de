// Part of the stand-in for Chaquopy (com.chaquo.python), not a Chaquopy class: the link to the CPython
// child process running stubs/python/chaquopy_host.py. JSON lines over the child's stdin/stdout:
//   Java -> Python  {"op":"import","id","module"}  {"op":"call","id","obj","name","args"}
//   Python -> Java  {"op":"jcall","id","obj","name","args"}  {"op":"jrel","h"}
//   replies both ways  {"re":id,"ok":value} or {"re":id,"err":"Type: text"}
// Values: JSON null/string/number/bool; {"j":h} a Java object held here; {"p":h} a Python object held there.
// One reader thread dispatches replies to waiting callers and runs Python's calls into Java on a
// pool, so a callback made while a Java -> Python call waits on the same Java thread never blocks.
package com.chaquo.python;

import java.io.*;
import java.lang.reflect.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

final class Bridge {
    private final Process proc;
    private final Writer out;
    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, CompletableFuture<Map<?, ?>>> pending = new ConcurrentHashMap<>();
    private final Map<Long, Object> javaObjects = new ConcurrentHashMap<>();
    private final ExecutorService callbacks = Executors.newCachedThreadPool(r -> daemon(r, "chaquopy-callback"));
    private volatile String dead;

    Bridge(List<String> cmd) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(cmd);   // inherits the JVM's environment and working directory
        Map<String, String> env = pb.environment();
        env.put("PYTHONUNBUFFERED", "1");
        env.put("PYTHONIOENCODING", "utf-8");
        for (String k : System.getProperties().stringPropertyNames())
            if (k.startsWith("chaquopy.env.")) env.put(k.substring(13), System.getProperty(k));
        proc = pb.start();
        out = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream(), StandardCharsets.UTF_8));
        daemon(this::forwardStderr, "chaquopy-stderr").start();
        daemon(this::readLoop, "chaquopy-reader").start();
        Runtime.getRuntime().addShutdownHook(new Thread(proc::destroy));
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    PyObject importModule(String name) {
        Map<String, Object> m = new HashMap<>();
        m.put("op", "import");
        m.put("module", name);
        return request(m);
    }

    PyObject call(Object target, String name, Object[] args) {
        List<Object> wire = new ArrayList<>();
        for (Object a : args) wire.add(toWire(a));
        Map<String, Object> m = new HashMap<>();
        m.put("op", "call");
        m.put("obj", target);
        m.put("name", name);
        m.put("args", wire);
        return request(m);
    }

    private PyObject request(Map<String, Object> msg) {
        long id = ids.incrementAndGet();
        msg.put("id", id);
        CompletableFuture<Map<?, ?>> f = new CompletableFuture<>();
        pending.put(id, f);
        // Once the child has exited, every call fails at once with a PyException whose message is
        // the exit text, not the "Type: text" of a Python exception. Chaquopy runs Python inside
        // the app's own process, so it has no such failure.
        if (dead != null) { pending.remove(id); throw new PyException(dead); }
        try { send(msg); } catch (IOException e) { pending.remove(id); throw new PyException("Python process unreachable: " + e, e); }
        Map<?, ?> r = f.join();   // like a native call: not interruptible
        if (r.containsKey("err")) throw new PyException(String.valueOf(r.get("err")));
        Map<?, ?> ok = (Map<?, ?>) r.get("ok");
        Object wire = ok.containsKey("p") ? Collections.singletonMap("p", ok.get("p")) : ok.get("v");
        return new PyObject(this, wire, String.valueOf(ok.get("s")));
    }

    private void send(Map<String, Object> msg) throws IOException {
        String line = Json.write(msg);
        synchronized (out) {
            out.write(line);
            out.write('\n');
            out.flush();
        }
    }

    private void readLoop() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                Map<?, ?> m = (Map<?, ?>) Json.parse(line);
                Object re = m.get("re"), op = m.get("op");
                if (re != null) {
                    CompletableFuture<Map<?, ?>> f = pending.remove(((Number) re).longValue());
                    if (f != null) f.complete(m);
                } else if ("jcall".equals(op)) {
                    // Here a Python call into Java runs on a pool thread, not on the Java thread
                    // whose call into Python is waiting. So ThreadLocals and the Looper seen by
                    // the callback differ from Chaquopy, where the callback runs on the calling
                    // thread.
                    callbacks.execute(() -> serve(m));
                } else if ("jrel".equals(op)) {
                    javaObjects.remove(((Number) m.get("h")).longValue());
                }
            }
        } catch (Exception e) {
            System.err.println("chaquopy stand-in: reader failed: " + e);
        }
        String why = "Python process exited";
        try { why += " (code " + proc.waitFor() + ")"; } catch (InterruptedException ignored) {}
        dead = why;
        for (Long id : new ArrayList<>(pending.keySet())) {
            CompletableFuture<Map<?, ?>> f = pending.remove(id);
            if (f != null) f.complete(Collections.singletonMap("err", why));
        }
    }

    private void forwardStderr() {
        try (BufferedReader err = new BufferedReader(new InputStreamReader(proc.getErrorStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = err.readLine()) != null; ) System.err.println(line);
        } catch (IOException ignored) {}
    }

    /** Runs one Python -> Java call on a pool thread and sends its reply. */
    private void serve(Map<?, ?> m) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("re", m.get("id"));
        try {
            Object target = javaObjects.get(((Number) m.get("obj")).longValue());
            if (target == null) throw new IllegalStateException("released Java object");
            reply.put("ok", toWire(invoke(target, (String) m.get("name"), (List<?>) m.get("args"))));
        } catch (Throwable t) {
            Throwable c = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            reply.put("err", c.toString());
        }
        try { send(reply); } catch (IOException ignored) {}
    }

    private static final Object NO = new Object();

    /** Finds a public method by name and argument count whose parameters accept the arguments. */
    private Object invoke(Object target, String name, List<?> wireArgs) throws Exception {
        Object[] args = new Object[wireArgs.size()];
        for (Method meth : target.getClass().getMethods()) {
            if (!meth.getName().equals(name) || meth.getParameterCount() != args.length) continue;
            Class<?>[] types = meth.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < args.length && fits; i++) fits = (args[i] = coerce(fromWire(wireArgs.get(i)), types[i])) != NO;
            if (!fits) continue;
            // When more than one overload fits, the first one that getMethods lists is called, and
            // the JDK leaves that order unspecified. Chaquopy instead picks the most specific
            // overload that fits.
            return reachable(meth, target.getClass()).invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name + " taking " + args.length + " arguments");
    }

    /** The method itself, or the same one seen through a public supertype (e.g. List.size of a JDK-internal list). */
    private static Method reachable(Method meth, Class<?> cls) {
        try { meth.setAccessible(true); return meth; } catch (RuntimeException ignored) {}
        Deque<Class<?>> todo = new ArrayDeque<>(Collections.singleton(cls));
        for (Class<?> c; (c = todo.poll()) != null; ) {
            if (Modifier.isPublic(c.getModifiers()))
                try { return c.getMethod(meth.getName(), meth.getParameterTypes()); } catch (NoSuchMethodException ignored) {}
            if (c.getSuperclass() != null) todo.add(c.getSuperclass());
            todo.addAll(Arrays.asList(c.getInterfaces()));
        }
        return meth;
    }

    private static Object coerce(Object v, Class<?> t) {
        if (v == null) return t.isPrimitive() ? NO : null;
        if (v instanceof Long) {
            long l = (Long) v;
            boolean isInt = l == (int) l;
            if ((t == int.class || t == Integer.class) && isInt) return (int) l;
            if (t == long.class || t == Long.class) return l;
            if ((t == short.class || t == Short.class) && l == (short) l) return (short) l;
            if ((t == byte.class || t == Byte.class) && l == (byte) l) return (byte) l;
            if (t == double.class || t == Double.class) return (double) l;
            if (t == float.class || t == Float.class) return (float) l;
            if (t.isAssignableFrom(Integer.class) && isInt) return (int) l;
        } else if (v instanceof Double) {
            if (t == double.class || t == Double.class) return v;
            if (t == float.class || t == Float.class) return ((Double) v).floatValue();
        } else if (v instanceof Boolean) {
            if (t == boolean.class) return v;
        } else if (v instanceof String && (t == char.class || t == Character.class) && ((String) v).length() == 1) {
            return ((String) v).charAt(0);
        }
        return t.isInstance(v) ? v : NO;
    }

    private Object fromWire(Object v) {
        if (!(v instanceof Map)) return v;
        Map<?, ?> m = (Map<?, ?>) v;
        if (m.containsKey("j")) return javaObjects.get(((Number) m.get("j")).longValue());
        return new PyObject(this, Collections.singletonMap("p", m.get("p")), String.valueOf(m.get("s")));
    }

    private Object toWire(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Character) return v.toString();
        if (v instanceof PyObject) return ((PyObject) v).wire;
        long h = ids.incrementAndGet();   // every pass gets its own handle; Python's proxy releases it
        javaObjects.put(h, v);
        return Collections.singletonMap("j", h);
    }

    /** Minimal JSON: maps, lists, strings, Long/Double numbers, booleans, null. */
    static final class Json {
        static String write(Object v) { StringBuilder sb = new StringBuilder(); write(sb, v); return sb.toString(); }

        private static void write(StringBuilder sb, Object v) {
            if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else if (v instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    sb.append(sep); sep = ",";
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { sb.append(sep); sep = ","; write(sb, o); }
                sb.append(']');
            } else if (v instanceof Double && ((Double) v).isNaN()) {
                sb.append("NaN");
            } else {
                sb.append(v);   // null, Boolean, Long; Double prints as 1.0, 1.0E10, Infinity, -Infinity
            }
        }

        static Object parse(String s) { return new Json(s).value(); }

        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        private Object value() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new HashMap<>();
                i++;
                while (skip() != '}') {
                    String k = (String) value();
                    skip(); i++;   // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') { sb.append(c); continue; }
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(c);
                    }
                }
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String tok = s.substring(start, i);
            switch (tok) {
                case "null": return null;
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "NaN": return Double.NaN;
                case "Infinity": return Double.POSITIVE_INFINITY;
                case "-Infinity": return Double.NEGATIVE_INFINITY;
            }
            if (tok.matches("-?\\d+")) {
                try { return Long.parseLong(tok); } catch (NumberFormatException ignored) {}
            }
            return Double.parseDouble(tok);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
