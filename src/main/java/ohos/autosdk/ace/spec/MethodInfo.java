/*
 * Describes one exported method to AceStubGenerator, which uses its name in the stub's call and
 * the proxy's method, and the order of its params for the arguments on both sides.
 */
package ohos.autosdk.ace.spec;

import java.util.List;

/**
 * One exported method of an annotated class.
 */
public class MethodInfo {
    private String name;
    private String retType;
    private List<ParamInfo> params;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetType(String retType) {
        this.retType = retType;
    }

    public List<ParamInfo> getParams() {
        return params;
    }

    public void setParams(List<ParamInfo> params) {
        this.params = params;
    }
}
