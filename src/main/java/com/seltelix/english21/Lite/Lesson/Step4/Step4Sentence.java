/*
 * Declares a class with no fields and a constructor that does nothing.
 */
package com.seltelix.english21.Lite.Lesson.Step4;

public class Step4Sentence {

	public Step4Sentence()
	{
	}

}
