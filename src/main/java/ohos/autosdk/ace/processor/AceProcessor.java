/*
 * Generates stub code for public top-level classes annotated with InternalAbility and hooks each
 * one into the ability class named by its registerTo value, in a single pass per compilation. init
 * reads and checks the jsOutputDir option first, and process does nothing if that check failed.
 * process builds a ClassInfo for each accepted class through JavaSourceLoader and skips a class if
 * its exported methods share a name or if its target already has a class. The accepted list goes
 * to AceStubGenerator to write the stubs, then to RegisterTranslator to add register and
 * deregister calls to the targets' onStart and onStop. Every problem is reported as a compiler
 * warning, so the build itself is not failed.
 */
package ohos.autosdk.ace.processor;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Filer;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

import ohos.annotation.f2pautogen.InternalAbility;
import ohos.autosdk.ace.generator.AceStubGenerator;
import ohos.autosdk.ace.spec.ClassInfo;
import ohos.autosdk.ace.spec.MethodInfo;

/**
 * This is the main processor, which generates stub code for classes annotated with InternalAbility
 * and registers them into their target abilities.
 */
public class AceProcessor extends AbstractProcessor {
    private static final String KEY_JS_OUTPUT_DIR = "jsOutputDir";
    private Filer filer;
    private Messager messager;
    /**
     * Set at the end of the first call that gets past the guard, even when an IOException was
     * caught, so later rounds do nothing, including rounds started by the generated sources.
     */
    private boolean isProcessed = false;
    private boolean isInputValid = true;
    private String jsOutputDir;
    private RegisterTranslator translator;

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        if (processingEnv == null) {
            return;
        }
        super.init(processingEnv);
        filer = processingEnv.getFiler();
        messager = processingEnv.getMessager();
        // messager has to be assigned before this call, because a rejected option is reported
        // through logWarning.
        isInputValid = getInputParamsValue(processingEnv.getOptions());
        translator = new RegisterTranslator(processingEnv);
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        // Returning true claims InternalAbility, so other processors do not also handle it.
        if (annotations == null || roundEnv == null || isProcessed || !isInputValid) {
            return true;
        }
        try {
            Set<? extends Element> annotatedElements = roundEnv.getElementsAnnotatedWith(InternalAbility.class);
            List<ClassInfo> classInfoList = new ArrayList<>(annotatedElements.size());
            // Keyed by registerTo, so the first class seen for a target wins. If A and B both name
            // the same ability, B is skipped and the warning names A.
            Map<String, ClassInfo> targetInfoMap = new HashMap<>(annotatedElements.size());
            for (Element annotatedElement : annotatedElements) {
                // getRootElements holds only top-level types, so nested classes are skipped even
                // when they are public and annotated.
                if (!isTargetClass(annotatedElement, roundEnv.getRootElements()) ||
                        !(annotatedElement instanceof TypeElement)) {
                    continue;
                }

                TypeElement typeElement = (TypeElement) annotatedElement;

                ClassInfo jClass = JavaSourceLoader.fromJavaSource(typeElement);
                // Only the methods JavaSourceLoader exports are compared: public, non-static and
                // non-void ones.
                if (funcOverloadExists(jClass)) {
                    logWarning(annotatedElement, (
                            "Function overloading is not supported currently, " +
                                    "Please delete the overloaded methods in your class and try again."));
                    continue;
                }
                jClass.setPackageName(processingEnv.getElementUtils()
                        .getPackageOf(annotatedElement)
                        .getQualifiedName().toString());

                String registerTo = jClass.getRegisterTo();
                if (targetInfoMap.containsKey(registerTo)) {
                    logWarning(typeElement, String.format(Locale.ENGLISH,
                            "Attempt to register to an ability which %s has registered to.",
                            targetInfoMap.get(registerTo).getSimpleName()));
                    continue;
                }

                targetInfoMap.put(jClass.getRegisterTo(), jClass);
                classInfoList.add(jClass);
            }

            // Stubs are written before any register calls are inserted. An IOException here skips
            // the insertion for every class and is logged only as a warning.
            AceStubGenerator.generateCode(classInfoList, filer, jsOutputDir);

            translator.insertStmts(classInfoList);
        } catch (IOException exp) {
            logWarning(null, exp.toString());
        }

        isProcessed = true;
        return true;
    }

    private boolean isTargetClass(Element element, Set<? extends Element> elements) {
        return element.getKind() == ElementKind.CLASS && element.getModifiers().contains(Modifier.PUBLIC)
                && elements.contains(element);
    }

    private boolean getInputParamsValue(Map<String, String> inputOptionsMap) {
        jsOutputDir = inputOptionsMap.get(KEY_JS_OUTPUT_DIR);
        if (jsOutputDir == null) {
            logWarning(null, "please check whether the input parameters are valid, jsOutputDir is required");
            return false;
        }
        // NFKC folds compatibility characters, such as fullwidth forms, into their plain
        // equivalents before the path check runs.
        jsOutputDir = Normalizer.normalize(jsOutputDir, Normalizer.Form.NFKC);
        return checkPathValid(KEY_JS_OUTPUT_DIR, jsOutputDir);
    }

    private boolean checkPathValid(String pathName, String pathValue) {
        try {
            File dir = new File(pathValue);
            // getCanonicalFile resolves "..", "." and links before the working directory is compared
            // by whole path names, so a sibling folder whose name only starts with it is outside.
            if (!dir.getCanonicalFile().toPath().startsWith(System.getProperty("user.dir"))) {
                logWarning(null, "input params is outside of the project root path:" + pathName);
                return false;
            }
            return true;
        } catch (IOException | SecurityException exp) {
            logWarning(null, exp.toString());
            return false;
        }
    }

    private void logWarning(Element element, String msg) {
        messager.printMessage(
                Diagnostic.Kind.WARNING, "F2pautogen annotation processor processes failed:" + msg, element);
    }

    private boolean funcOverloadExists(ClassInfo classInfo) {
        // Counts distinct method names against all methods. For add, add, sub, the 2 distinct
        // names are fewer than 3 methods, so the result is true. A null method list gives false.
        return classInfo.getMethodInfos() != null &&
                classInfo.getMethodInfos().stream()
                        .map(MethodInfo::getName)
                        .distinct()
                        .count() < classInfo.getMethodInfos().size();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        return Collections.singleton(InternalAbility.class.getCanonicalName());
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedOptions() {
        // Declaring the option stops javac from warning that -AjsOutputDir was not recognised by
        // any processor.
        Set<String> opts = new HashSet<>();
        opts.add(KEY_JS_OUTPUT_DIR);
        return opts;
    }
}
