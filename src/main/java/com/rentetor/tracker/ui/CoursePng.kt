package com.rentetor.tracker.ui

import com.rentetor.tracker.account.CourseDetail
import com.rentetor.tracker.osm.OsmData
import com.rentetor.tracker.osm.PisteScheme

/** 课程地图 PNG：按课程的轨迹渲染。 */
fun renderCoursePng(det: CourseDetail, osm: OsmData, scheme: PisteScheme): ByteArray = renderCourseMapPng(det.tracks, osm, scheme)
