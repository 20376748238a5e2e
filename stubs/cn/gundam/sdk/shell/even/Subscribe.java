// Stand-in for the UC game SDK (a sign-in and billing service, not rebuilt): marks a receiver's
// method that UCGameSdk calls for the event with this number.
package cn.gundam.sdk.shell.even;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    int event();
}
