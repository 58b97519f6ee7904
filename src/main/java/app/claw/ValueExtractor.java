/*
 * Maps an AppInstallRecord to its packageName, usable as a Function.
 */
package app.claw;

import java.util.function.Function;

public final class ValueExtractor implements Function<AppInstallRecord,String>{
    @Override public final String apply(AppInstallRecord v){return v.packageName;}
}
