package com.zennorel.explorer.standard;

/**
 * Adds nothing of its own; all behaviour comes from com.zennorel.explorer.ExplorerActivity.
 */
public class ExplorerActivity extends com.zennorel.explorer.ExplorerActivity {
	
}
