// Stand-in for com.google.firebase.database.IgnoreExtraProperties (Firebase Realtime Database):
// marks a bean class whose extra database keys are ignored when mapping.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
