package ohos.annotation.f2pautogen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public class whose exported methods are served to the JavaScript side of an ability.
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface InternalAbility {
    /**
     * Qualified name of the ability class whose onStart and onStop register the generated stub.
     *
     * @return qualified ability class name
     */
    String registerTo();
}
