/*
 * Declares a Thread subclass that adds no fields or methods.
 */
package com.melveren.user.thread;

public class SmsCountDownThread extends Thread {
}
