package com.example;

import java.util.List;

import ohos.annotation.f2pautogen.ContextInject;
import ohos.annotation.f2pautogen.ExportIgnore;
import ohos.annotation.f2pautogen.InternalAbility;
import ohos.app.AbilityContext;

/**
 * The example's service: add, join and greet are served to MainAbility's JavaScript side, in this
 * order, and the others are not.
 */
@InternalAbility(registerTo = "com.example.MainAbility")
public class Calculator {
    @ContextInject
    private AbilityContext context;

    /**
     * Exported methods take request codes by position: add 0, join 1, greet 2. Moving one
     * renumbers the rest in both the stub and the proxy.
     */
    public int add(int a, int b) {
        return a + b;
    }

    @ExportIgnore
    public int subtract(int a, int b) {
        return a - b;
    }

    public String join(List<String> words, String separator) {
        return String.join(separator, words);
    }

    public static int twice(int a) {
        return 2 * a;
    }

    /**
     * context is set by the stub's register before its handler is installed.
     */
    public String greet(String name) {
        return "Hello " + name + " from " + context.getClass().getSimpleName();
    }

    public void reset() {
    }

    int secret() {
        return 42;
    }
}
