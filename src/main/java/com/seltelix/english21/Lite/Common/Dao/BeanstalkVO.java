/*
 * Holds the beanstalk step's scenes in one list that starts empty; callers fill the returned list
 * in place.
 */
package com.seltelix.english21.Lite.Common.Dao;

import java.util.ArrayList;

/**
 * The scenes of the beanstalk step.
 */
public class BeanstalkVO {

	private ArrayList<SceneVO> SceneVOList = new ArrayList<SceneVO>();

	public ArrayList<SceneVO> getSceneVOList() { return SceneVOList; }
}
