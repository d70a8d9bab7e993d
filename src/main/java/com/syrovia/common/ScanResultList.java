package com.syrovia.common;

import java.util.ArrayList;

/**
 * The printers a listing found, in the order it sorted them.
 */
public class ScanResultList extends ArrayList {
}
