package com.example.daniel.cleanjpga5;

/**
 * Static final flag, so branches testing it fold away when false.
 */
public class MyDebug {
    public static final boolean LOG = false; // enable log messages; set to false to disable log messages
}
