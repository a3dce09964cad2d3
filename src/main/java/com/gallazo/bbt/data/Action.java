/*
 * Holds a named action paired with its actions string; the constructor replaces both empty-string
 * defaults, so null arguments stay null.
 */
package com.gallazo.bbt.data;

import java.io.Serializable;

/**
 * <strong>Action - 动作</strong><br>
 */
public class Action implements Serializable {
    public String name = "";
    public String actions = "";

    public Action(String name, String actions) {
        this.name = name;
        this.actions = actions;
    }
}
