/*
 * Empty class in the Step1 package, with no fields or methods.
 */
package com.seltelix.english21.Lite.Lesson.Step1;

public class Step1Data {
}
