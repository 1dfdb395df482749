/*
 * Stand-in for an internal type of the Yandex mobile ads library (com.yandex.mobile.ads.impl.nn);
 * not the real library. An empty key type; impl.ll only passes it on.
 */
package com.yandex.mobile.ads.impl;

public class nn {
}
