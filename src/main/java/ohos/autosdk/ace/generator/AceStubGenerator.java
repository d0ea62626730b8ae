package ohos.autosdk.ace.generator;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.processing.Filer;

import ohos.autosdk.ace.spec.ClassInfo;
import ohos.autosdk.ace.spec.MethodInfo;
import ohos.autosdk.ace.spec.ParamInfo;

/**
 * This generator writes, for each annotated class, the Java stub that serves the class's exported
 * methods to the JavaScript side of its target ability, and the JS proxy that calls them.
 */
public class AceStubGenerator {
    private static final String STUB_SUFFIX = "Stub";

    /**
     * Arguments: 1 the stub package (the bundle), 2 the service, 3 the ability, 4 the stub name, 5
     * the injection code, 6 the cases. Text put at the start of a line ends in a newline, and the
     * spaces after it indent the next line. register sets the service and its context before
     * installing the handler, so no request meets a null service. The pair passed to super is the
     * handler address, which each JS action must match.
     */
    private static final String STUB_TEMPLATE = """
            package %1$s;

            /**
             * Generated from %2$s: serves its exported methods to the JavaScript side of %3$s.
             */
            public class %4$s extends ohos.ace.ability.AceInternalAbility {
                private static %4$s instance;
                private %2$s service;

                private %4$s() {
                    super("%1$s", "%3$s");
                }

                public static void register(ohos.app.AbilityContext context) {
                    instance = new %4$s();
                    instance.service = new %2$s();
            %5$s        instance.setInternalAbilityHandler(instance::onRemoteRequest);
                }

                public static void deregister() {
                    instance.setInternalAbilityHandler(null);
                    instance = null;
                }

                @SuppressWarnings("unchecked")
                private boolean onRemoteRequest(int code, ohos.rpc.MessageParcel data, ohos.rpc.MessageParcel reply,
                        ohos.rpc.MessageOption option) {
                    ohos.utils.zson.ZSONObject zson = ohos.utils.zson.ZSONObject.stringToZSON(data.readString());
                    switch (code) {
            %6$s            default:
                            return false;
                    }
                }
            }
            """;

    /**
     * The context field may be private, so it is set by reflection.
     */
    private static final String INJECT_TEMPLATE = """
                    try {
                        java.lang.reflect.Field field = %1$s.class.getDeclaredField("%2$s");
                        field.setAccessible(true);
                        field.set(instance.service, context);
                    } catch (ReflectiveOperationException exp) {
                        throw new IllegalStateException(exp);
                    }
            """;

    /**
     * The result is an argument of toZSONString, so a void method would not compile here. The
     * reply is JSON: add(3, 4) writes 7.
     */
    private static final String CASE_TEMPLATE = """
                        case %1$d:
                            reply.writeString(ohos.utils.zson.ZSONObject.toZSONString(service.%2$s(%3$s)));
                            return true;
            """;

    private static final String JS_TEMPLATE = """
            // Generated from %1$s: calls the methods that %2$s serves to %3$s.
            export default class %4$s {
            %5$s}
            """;

    /**
     * abilityType 1 is an internal ability and syncOption 0 a synchronous call. FeatureAbility is the
     * device's JavaScript global.
     */
    private static final String JS_METHOD_TEMPLATE = """
                async %1$s(%2$s) {
                    const data = {%2$s};
                    const action = {bundleName: '%3$s', abilityName: '%4$s', messageCode: %5$d, abilityType: 1,
                        syncOption: 0, data};
                    return JSON.parse(await FeatureAbility.callAbility(action));
                }
            """;

    private AceStubGenerator() {
    }

    /**
     * Write the Java stub and the JS proxy of each class.
     *
     * @param classInfos the annotated classes, each with its own target ability
     * @param filer the processing environment's filer, which receives the Java stubs
     * @param jsOutputDir folder that receives the JS proxies, made when missing
     * @throws IOException when a file cannot be written
     */
    public static void generateCode(List<ClassInfo> classInfos, Filer filer, String jsOutputDir)
            throws IOException {
        // Made before the loop, so even an empty list leaves the folder in place.
        Path jsDir = Files.createDirectories(Paths.get(jsOutputDir));
        for (ClassInfo classInfo : classInfos) {
            String service = classInfo.getPackageName() + "." + classInfo.getSimpleName();
            String stubName = classInfo.getSimpleName() + STUB_SUFFIX;
            String inject = classInfo.getCtxName() == null ? "" : INJECT_TEMPLATE.formatted(service,
                    classInfo.getCtxName());
            StringBuilder cases = new StringBuilder();
            StringBuilder jsMethods = new StringBuilder();
            List<MethodInfo> methods = classInfo.getMethodInfos();
            // The request code of a method is its index in the list, the same in the stub and proxy.
            for (int code = 0; code < methods.size(); code++) {
                MethodInfo method = methods.get(code);
                // Each argument is read from the request member of the same name, as its erased
                // type.
                String args = method.getParams().stream()
                        .map(param -> "zson.getObject(\"" + param.getName() + "\", " + erase(param.getType())
                                + ".class)")
                        .collect(Collectors.joining(", "));
                cases.append(CASE_TEMPLATE.formatted(code, method.getName(), args));
                String names = method.getParams().stream().map(ParamInfo::getName).collect(Collectors.joining(", "));
                // The proxy's shorthand object {a, b} keys each argument by its parameter name,
                // which is the member the case reads.
                jsMethods.append(JS_METHOD_TEMPLATE.formatted(method.getName(), names, classInfo.getBundleName(),
                        classInfo.getRegisterTo(), code));
            }
            // The stub goes into the ability's package, where RegisterTranslator names it bare.
            try (Writer writer = filer.createSourceFile(classInfo.getBundleName() + "." + stubName).openWriter()) {
                // The stub's package is the bundle, not the service's, so the service is named in
                // full.
                writer.write(STUB_TEMPLATE.formatted(classInfo.getBundleName(), service, classInfo.getRegisterTo(),
                        stubName, inject, cases));
            }
            // The JS file and class take the service's simple name: Calculator.js exports
            // Calculator.
            Files.writeString(jsDir.resolve(classInfo.getSimpleName() + ".js"), JS_TEMPLATE.formatted(service,
                    stubName, classInfo.getRegisterTo(), classInfo.getSimpleName(), jsMethods));
        }
    }

    /**
     * A class literal takes no type arguments: {@code java.util.List<java.lang.String>} gives
     * {@code java.util.List}.
     */
    private static String erase(String type) {
        // Greedy, so nesting goes at once: java.util.Map<K, java.util.List<V>> gives
        // java.util.Map, where a lazy match would leave a stray >.
        return type.replaceAll("<.*>", "");
    }
}
