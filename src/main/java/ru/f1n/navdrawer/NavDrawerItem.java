/*
 * Empty public class with no fields or methods of its own.
 */
package ru.f1n.navdrawer;

public class NavDrawerItem {
}
