package com.ideaworks3d.marmalade;

/**
 * Stand-in for the Marmalade engine's API class: gives the extensions the running activity.
 */
public class LoaderAPI {
    public static LoaderActivity getActivity() {
        return LoaderActivity.m_Activity;
    }
}
