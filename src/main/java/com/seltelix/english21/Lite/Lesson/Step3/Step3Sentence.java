/*
 * Declares a class with no fields and a constructor that does nothing.
 */
package com.seltelix.english21.Lite.Lesson.Step3;

public class Step3Sentence {

	public Step3Sentence()
	{
	}

}
