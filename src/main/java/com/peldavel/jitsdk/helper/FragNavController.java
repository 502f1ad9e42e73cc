/*
 * Keeps one back stack of fragments per tab inside a single container and shows only the top of
 * the selected tab. Each tab starts as a stack holding just its root. switchTab detaches the
 * current top and shows the new tab's top, push puts a fragment over the current top, and pop
 * removes the top and shows the one below. The set added records which fragments are already in
 * the manager, so show attaches those and adds the rest. No tab is selected until switchTab is
 * first called, and push and pop do nothing before then.
 */
package com.peldavel.jitsdk.helper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Fragment navigation of the SDK screens: one stack per tab, in one container.
 * The fragment on top of the current stack is attached, the others are detached.
 */
public class FragNavController {

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final int transitionMode;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private final Set<Fragment> added = new HashSet<>();
    /**
     * -1 means no tab has been selected yet.
     */
    private int selectedTab = -1;

    public FragNavController(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId, List<Fragment> rootFragments, int transitionMode) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.transitionMode = transitionMode;

        // the stacks are rebuilt from the roots: drop the fragments the manager restored
        if (savedInstanceState != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment.getId() == containerId) {
                    ft.remove(fragment);
                }
            }
            ft.commitNowAllowingStateLoss();
        }

        for (Fragment root : rootFragments) {
            Stack<Fragment> stack = new Stack<>();
            stack.push(root);
            stacks.add(stack);
        }
    }

    public void switchTab(int index) {
        // Reselecting the current tab, or an index out of range, is ignored.
        if (index == selectedTab || index < 0 || index >= stacks.size()) {
            return;
        }
        FragmentTransaction ft = beginTransaction();
        Fragment current = getCurrentFragment();
        if (current != null) {
            ft.detach(current);
        }
        selectedTab = index;
        show(ft, getCurrentFragment());
        ft.commitAllowingStateLoss();
    }

    public void push(Fragment fragment) {
        if (fragment == null || selectedTab < 0) {
            return;
        }
        FragmentTransaction ft = beginTransaction();
        Fragment current = getCurrentFragment();
        if (current != null) {
            ft.detach(current);
        }
        ft.add(containerId, fragment);
        added.add(fragment);
        stacks.get(selectedTab).push(fragment);
        ft.commitAllowingStateLoss();
    }

    public void pop() {
        // The root of a tab is never popped.
        if (selectedTab < 0 || stacks.get(selectedTab).size() <= 1) {
            return;
        }
        FragmentTransaction ft = beginTransaction();
        Fragment top = stacks.get(selectedTab).pop();
        added.remove(top);
        ft.remove(top);
        show(ft, getCurrentFragment());
        ft.commitAllowingStateLoss();
    }

    public Stack<Fragment> getCurrentStack() {
        return selectedTab < 0 ? null : stacks.get(selectedTab);
    }

    private Fragment getCurrentFragment() {
        Stack<Fragment> stack = getCurrentStack();
        return stack == null || stack.isEmpty() ? null : stack.peek();
    }

    /**
     * A root is added the first time its tab is shown; later visits only reattach it.
     */
    private void show(FragmentTransaction ft, Fragment fragment) {
        if (added.contains(fragment)) {
            ft.attach(fragment);
        } else {
            ft.add(containerId, fragment);
            added.add(fragment);
        }
    }

    private FragmentTransaction beginTransaction() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setTransition(transitionMode);
        return ft;
    }
}
