/*
 * Declares a class with no fields or methods, so it carries no behavior.
 */
package com.melveren.user.umeng;

public class UmengHelper {
}
