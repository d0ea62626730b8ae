package ohos.autosdk.ace.spec;

/**
 * One parameter of an exported method, with its type as written in the source.
 */
public class ParamInfo {
    /**
     * Both the JSON member the stub reads and the JS parameter name.
     */
    private String name;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
