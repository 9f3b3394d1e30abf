package com.github.dormevel.common;

/**
 * A table's heart.
 */
public class Heart {
}
