package com.brilevex.ui.fragment;

/**
 * Empty holder whose name prefixes the three tab fragment classes below.
 */
public class TabFragmentSet
{
}
