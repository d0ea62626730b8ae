/*
 * Compiles the stubs and example folders once into a shared temporary folder, then checks the
 * output three ways: it calls the generated CalculatorStub through AceInternalAbility's main, runs
 * example/call.mjs under node against the compiled classes, and reads which service methods the
 * stub's switch calls. A further test compiles small sources in package p and checks javac's
 * warnings and which stub files appear. Every compile goes through one helper, which puts the
 * shared folder on the class path so that later compiles see the example's and the stubs folder's
 * classes.
 */
package ohos.autosdk.ace.processor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs javac with the processor, found on the class path as javac finds it, over example/ and the
 * device stand-in, and over small sources for the warnings.
 */
class AceProcessorTest {
    /**
     * The tests reach this class only by reflection, through the class loader over the compiled
     * output.
     */
    private static final String DEVICE = "ohos.ace.ability.AceInternalAbility";
    /**
     * Inside the working directory, as AceProcessor requires, and where example/call.mjs looks.
     */
    private static final Path JS_OUTPUT_DIR = Paths.get("target", "example", "js").toAbsolutePath();

    /**
     * Being static, the folder is shared by every test in the class and already exists when the
     * BeforeAll method runs.
     */
    @TempDir
    static Path classes;

    /**
     * Runs once before any test. The folders are resolved against the working directory, so the
     * tests must run from the project root, or Files.walk fails.
     */
    @BeforeAll
    static void compileExample() throws IOException {
        List<Path> sources;
        // Closing the concatenated stream closes both walks.
        try (Stream<Path> files = Stream.concat(Files.walk(Paths.get("stubs")), Files.walk(Paths.get("example")))) {
            sources = files.filter(file -> file.toString().endsWith(".java")).collect(Collectors.toList());
        }
        compile(classes, JS_OUTPUT_DIR.toString(), sources);
    }

    /**
     * Codes 0, 1 and 2 are add, join and greet, because the generator numbers exported methods by
     * their order. Each call makes a fresh MainAbility whose onStart registers the stub and whose
     * onStop deregisters it.
     */
    @Test
    void servesExportedMethodsWhileTheAbilityRuns() throws Exception {
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()})) {
            // The data's a and b are read as ints, add gives 7, and Gson writes it as the bare
            // text 7.
            assertEquals("7", call(loader, 0, "{\"a\":3,\"b\":4}"));
            // join returns a String, so its reply is a quoted JSON string.
            assertEquals("\"a-b\"", call(loader, 1, "{\"words\":[\"a\",\"b\"],\"separator\":\"-\"}"));
            // greet names the class of the injected context.
            assertEquals("\"Hello Ada from MainAbility\"", call(loader, 2, "{\"name\":\"Ada\"}"));
            // Each call stopped the ability, which removed the handler.
            Method request = loader.loadClass(DEVICE).getMethod("request", String.class, String.class, int.class,
                    String.class);
            // No ability is running now, so no handler is installed. Reflection wraps request's
            // IllegalStateException as the cause.
            InvocationTargetException exp = assertThrows(InvocationTargetException.class, () ->
                    request.invoke(null, "com.example", "com.example.MainAbility", 0, "{\"a\":3,\"b\":4}"));
            assertInstanceOf(IllegalStateException.class, exp.getCause());
        }
    }

    /**
     * Needs node on the PATH and the project root as the working directory.
     */
    @Test
    void callsTheStubThroughTheJsProxy() throws IOException {
        // Merging stderr into stdout makes any error text fail the exact comparison below.
        ProcessBuilder node = new ProcessBuilder("node", "example/call.mjs", "3", "4", "Ada").redirectErrorStream(true);
        // The compiled example comes first on CLASSPATH, ahead of the test's own class path.
        node.environment().put("CLASSPATH", classes + File.pathSeparator + System.getProperty("java.class.path"));
        String printed = new String(node.start().getInputStream().readAllBytes(), UTF_8);
        assertEquals("add(3, 4) = 7\ngreet(Ada) = Hello Ada from MainAbility\n", printed);
    }

    @Test
    void exportsPublicNonStaticMethodsWithResults() throws IOException {
        // With no -s option, javac writes generated sources into the -d folder, here classes.
        String stub = Files.readString(classes.resolve("com/example/CalculatorStub.java"));
        List<String> served = new ArrayList<>();
        // Only the switch's cases write service followed by a dot and a call. Assignment and
        // injection use service without a dot, so the matches follow the request codes in order.
        Matcher matcher = Pattern.compile("service\\.(\\w+)\\(").matcher(stub);
        while (matcher.find()) {
            served.add(matcher.group(1));
        }
        // Not subtract (ExportIgnore), twice (static), reset (void) nor secret (not public).
        assertEquals(List.of("add", "join", "greet"), served);
    }

    @Test
    void warnsAndSkipsBadInput(@TempDir Path dir) throws IOException {
        // Every source here is in package p, so a skipped S is checked as the absence of
        // p/SStub.java.
        Path main = source(dir, "Main", "public class Main extends ohos.aafwk.ability.Ability {}");
        Path plain = service(dir, "S", "p.Main", "public int f(int a) { return a; }");
        String js = JS_OUTPUT_DIR.toString();

        // A null jsOutputDir leaves out the -A option altogether.
        assertSkipped(dir, "jsOutputDir is required", null, main, plain);
        // The temporary dir lies outside the working directory.
        assertSkipped(dir, "outside of the project root path", dir.toString(), main, plain);
        // The overloaded S goes in its own folder so that it does not overwrite the plain S.
        assertSkipped(dir, "Function overloading is not supported", js, main,
                service(dir.resolve("overloaded"), "S", "p.Main",
                        "public int f(int a) { return a; } public int f(String a) { return 0; }"));

        Path out = dir.resolve("two");
        // S and T both register to p.Main.
        String warnings = compile(out, js, List.of(main, plain, service(dir, "T", "p.Main", "")));
        assertTrue(warnings.contains("Attempt to register to an ability which"), warnings);
        // The two booleans must differ, so exactly one stub is written, whichever it is.
        assertNotEquals(Files.exists(out.resolve("p/SStub.java")), Files.exists(out.resolve("p/TStub.java")));

        warnings = compile(dir.resolve("unknown"), js, List.of(service(dir, "S", "p.Nope", "")));
        assertTrue(warnings.contains("Cannot find class: p.Nope"), warnings);
        // The stand-in's Ability is on the class path with no source to insert into.
        warnings = compile(dir.resolve("binary"), js, List.of(service(dir, "S", "ohos.aafwk.ability.Ability", "")));
        assertTrue(warnings.contains("Illegal <registerTo> value: ohos.aafwk.ability.Ability"), warnings);
    }

    /**
     * A fresh out folder per call keeps stubs from earlier compiles from hiding a failure. Passing
     * the messages to assertTrue shows them when it fails.
     */
    private static void assertSkipped(Path dir, String warning, String jsOutputDir, Path... sources)
            throws IOException {
        Path out = Files.createTempDirectory(dir, "out");
        String warnings = compile(out, jsOutputDir, List.of(sources));
        assertTrue(warnings.contains(warning), warnings);
        assertFalse(Files.exists(out.resolve("p/SStub.java")));
    }

    private static Path service(Path dir, String name, String registerTo, String body) throws IOException {
        return source(dir, name, "@ohos.annotation.f2pautogen.InternalAbility(registerTo = \"" + registerTo
                + "\") public class " + name + " { " + body + " }");
    }

    private static Path source(Path dir, String name, String code) throws IOException {
        Files.createDirectories(dir.resolve("p"));
        // The package p prefix matches the p folder that the file is written into.
        return Files.writeString(dir.resolve("p/" + name + ".java"), "package p; " + code);
    }

    /**
     * Compile the sources into out, with the device stand-in and example on the class path.
     *
     * @return javac's messages
     */
    private static String compile(Path out, String jsOutputDir, List<Path> sources) throws IOException {
        // Returns null on a runtime without the compiler, so the tests need a JDK.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // The test's class path supplies the processor and the annotations, and classes supplies
        // the compiled example and stubs. On the first compile, out and classes are the same
        // folder.
        List<String> options = new ArrayList<>(List.of("-d", out.toString(),
                "-cp", System.getProperty("java.class.path") + File.pathSeparator + classes));
        if (jsOutputDir != null) {
            options.add("-AjsOutputDir=" + jsOutputDir);
        }
        // javac rejects a -d folder that does not exist.
        Files.createDirectories(out);
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            // call()'s result is ignored: errors and warnings alike land in diagnostics, and the
            // tests judge by their text.
            javac.getTask(null, files, diagnostics, options, null, files.getJavaFileObjectsFromPaths(sources)).call();
        }
        // Messages are rendered in English so the contains checks hold under any default locale.
        return diagnostics.getDiagnostics().stream()
                .map(diagnostic -> diagnostic.getMessage(Locale.ENGLISH))
                .collect(Collectors.joining("\n"));
    }

    /**
     * Send one action to the example ability through the device stand-in's main.
     *
     * @return what it printed
     */
    private static String call(ClassLoader loader, int code, String data) throws Exception {
        // Builds the JSON that main reads. The data is spliced in as raw text, so it must itself
        // be a valid JSON object.
        String action = "{\"bundleName\":\"com.example\",\"abilityName\":\"com.example.MainAbility\","
                + "\"messageCode\":" + code + ",\"data\":" + data + "}";
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures main's println. Autoflush puts the text in the buffer before it is read.
        System.setOut(new PrintStream(printed, true, UTF_8));
        try {
            loader.loadClass(DEVICE).getMethod("main", String[].class).invoke(null, (Object) new String[] {action});
        } finally {
            System.setOut(console);
        }
        // trim drops the line ending that println adds, leaving for example 7.
        return printed.toString(UTF_8).trim();
    }
}
