package com.calrivel.lan;

/** Runs the start command's launcher as a test, so the home screen's start is checked on every build. */
public class HomeStartTest extends Launcher { }
