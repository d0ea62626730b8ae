/*
 * Carries one annotated class's data to AceStubGenerator through plain setters and getters. The
 * generator joins packageName and simpleName into the service's qualified name, uses bundleName as
 * the stub's package and the proxy's bundle, registerTo as the ability name, and the order of
 * methodInfos as the request codes.
 */
package ohos.autosdk.ace.spec;

import java.util.List;

/**
 * What the generator needs to know of one class annotated with InternalAbility.
 */
public class ClassInfo {
    private String packageName;
    private String simpleName;
    private String registerTo;
    private String bundleName;
    /**
     * Null means the class has no context field, and the generator then emits no injection block.
     */
    private String ctxName;
    private List<MethodInfo> methodInfos;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getRegisterTo() {
        return registerTo;
    }

    public void setRegisterTo(String registerTo) {
        this.registerTo = registerTo;
    }

    public String getBundleName() {
        return bundleName;
    }

    public void setBundleName(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getCtxName() {
        return ctxName;
    }

    public void setCtxName(String ctxName) {
        this.ctxName = ctxName;
    }

    public List<MethodInfo> getMethodInfos() {
        return methodInfos;
    }

    public void setMethodInfos(List<MethodInfo> methodInfos) {
        this.methodInfos = methodInfos;
    }
}
