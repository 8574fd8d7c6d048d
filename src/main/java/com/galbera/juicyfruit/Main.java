package com.galbera.juicyfruit;

import com.garbevel.GarbevelMainActivity;

/**
 * Adds nothing of its own; every lifecycle hook and module dispatch comes from
 * GarbevelMainActivity.
 */
public class Main extends GarbevelMainActivity
{
}
