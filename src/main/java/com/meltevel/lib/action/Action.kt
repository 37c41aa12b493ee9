package com.meltevel.lib.action

/**
 * The base of every action object that page script or Unity calls.
 */
abstract class Action
