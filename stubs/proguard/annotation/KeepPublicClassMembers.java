// Stand-in for ProGuard's annotation proguard.annotation.KeepPublicClassMembers (not served by a registry):
// a plain marker that tells the obfuscator what to keep; it has no effect at run time.
package proguard.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface KeepPublicClassMembers {
}
