/*
 * Groups fixed phone numbers into four disjoint sets of two, each written with a leading plus and
 * country code; lookups match by exact string, so other formats miss.
 */
package edu.asu.calleridverify.util;

import com.google.common.collect.Sets;

import java.util.Set;

public interface TestPhoneNumbers {

    Set<String> SECURE_NUMBERS = Sets.newHashSet("+15555550101", "+15555550102");
    Set<String> CAUTION_NUMBERS = Sets.newHashSet("+15555550103", "+15555550104");
    Set<String> WARNING_NUMBERS = Sets.newHashSet("+15555550105", "+15555550106");
    Set<String> MESSAGE_NUMBERS = Sets.newHashSet("+15555550107", "+15555550108");

}
