/*
 * Declares a public, runtime-retained Dagger scope annotation that components and their bindings
 * can carry.
 */
package com.lanravo.activity;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Scope;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Scope
public @interface DeepLinkDispatcherActivityScope {}
