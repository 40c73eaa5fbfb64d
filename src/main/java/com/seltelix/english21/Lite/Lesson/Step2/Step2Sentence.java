/*
 * Declares a class with no fields and a constructor that does nothing.
 */
package com.seltelix.english21.Lite.Lesson.Step2;

public class Step2Sentence {

	public Step2Sentence()
	{
	}

}
