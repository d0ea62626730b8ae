/*
 * Stand-in for the device SDK's AceInternalAbility, and in main for the device's part of a
 * JavaScript FeatureAbility.callAbility call.
 */
package ohos.ace.ability;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;

import ohos.aafwk.ability.Ability;
import ohos.aafwk.content.Intent;
import ohos.rpc.MessageOption;
import ohos.rpc.MessageParcel;
import ohos.utils.zson.ZSONObject;

/**
 * An ability's internal service, which the JavaScript side reaches by bundle and ability name.
 */
public class AceInternalAbility {
    /**
     * The handlers installed on this device, by bundle and ability name.
     */
    private static final Map<String, AceInternalAbilityHandler> HANDLERS = new HashMap<>();

    private final String address;

    protected AceInternalAbility(String bundleName, String abilityName) {
        address = address(bundleName, abilityName);
    }

    /**
     * Serves the requests sent to one ability.
     */
    public interface AceInternalAbilityHandler {
        boolean onRemoteRequest(int code, MessageParcel data, MessageParcel reply, MessageOption option);
    }

    /**
     * Install the handler of this ability, or remove it when null.
     *
     * @param handler the handler, or null
     */
    public void setInternalAbilityHandler(AceInternalAbilityHandler handler) {
        if (handler == null) {
            HANDLERS.remove(address);
        } else {
            HANDLERS.put(address, handler);
        }
    }

    /**
     * Deliver one request to the handler installed for an ability.
     *
     * @param bundleName bundle of the ability
     * @param abilityName qualified class name of the ability
     * @param code request code
     * @param data the request, as JSON
     * @return the reply
     * @throws IllegalStateException when no handler is installed, or it does not serve the code
     */
    public static String request(String bundleName, String abilityName, int code, String data) {
        AceInternalAbilityHandler handler = HANDLERS.get(address(bundleName, abilityName));
        MessageParcel request = new MessageParcel();
        request.writeString(data);
        MessageParcel reply = new MessageParcel();
        if (handler == null || !handler.onRemoteRequest(code, request, reply, new MessageOption())) {
            throw new IllegalStateException("No handler served code " + code + " of " + abilityName);
        }
        return reply.readString();
    }

    private static String address(String bundleName, String abilityName) {
        return bundleName + "/" + abilityName;
    }

    /**
     * Run one action: start the ability, deliver the request, print the reply and stop the ability.
     *
     * @param args the action, as JSON {"bundleName", "abilityName", "messageCode", "data"}
     * @throws ReflectiveOperationException when the ability cannot be made
     */
    public static void main(String[] args) throws ReflectiveOperationException {
        // Unlike the device SDK's AceInternalAbility, which has no main, this stub plays the
        // device: it makes the ability, starts it, delivers one request and stops it.
        ZSONObject action = ZSONObject.stringToZSON(args[0]);
        String abilityName = action.getObject("abilityName", String.class);
        Ability ability = (Ability) Class.forName(abilityName).getDeclaredConstructor().newInstance();
        ability.onStart(new Intent());
        try {
            System.out.println(request(action.getObject("bundleName", String.class), abilityName,
                    action.getObject("messageCode", int.class),
                    ZSONObject.toZSONString(action.getObject("data", JsonElement.class))));
        } finally {
            ability.onStop();
        }
    }
}
