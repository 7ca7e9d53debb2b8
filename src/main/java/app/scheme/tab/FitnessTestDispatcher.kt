/*
 * Handles /fitnessTest by reading the params query parameter as JSON and taking its data and
 * question fields. It then opens the assessment as a Flutter route through a nested scheme URL or
 * as a native screen through an implicit intent, chosen by a stored preference. Nothing opens
 * without a context, but true is returned regardless.
 */
package app.scheme.tab

import android.content.Intent
import android.os.Bundle
import app.prefs.SpPrefsPlugin
import app.scheme2.PathDispatcher
import app.scheme2.SchemeManager
import app.scheme2.SchemeRequest
import url.query.QueryParser
import com.tencent.mars.xlog.Log
import org.json.JSONObject

/**
 * 体力评估
 * mnyl://fitnessTest?params={"data": "...", "question": "..."}
 */
class FitnessTestDispatcher: PathDispatcher {
  override fun dispatcher(schemeRequest: SchemeRequest): Boolean{
    // The query is parsed into a map; the safe cast yields null for any other result, which leaves
    // data and question empty.
    val params = QueryParser.parseQuery(schemeRequest.uri.toString()) as? Map<String, Any>//uri获取参数
    var data = ""
    var question = ""
    if (params != null && params.isNotEmpty()) {
      val json = JSONObject("${params["params"]}")
      logFitnessTest("params:$json")
      // Both data and question keys must exist, because get throws on a missing key.
      data = json.get("data").toString()
      question = json.get("question").toString()
    }
    //跳转到体力评估页面
    val context = schemeRequest.context
    context?.let {
      val jumpQuestionFrom =  SpPrefsPlugin.getPrefLong(context, "sp_key_jump_question_from")
      logFitnessTest("sp_key_jump_question:$jumpQuestionFrom")
      // Only a stored value of exactly 1 selects Flutter; any other value takes the native intent.
      if(jumpQuestionFrom == 1L){//等于1时打开flutter页面，其他打开原生页面
        logFitnessTest("打开flutter的体力评估页面")
        val flutterParams =  JSONObject()
        flutterParams.put("question", question)
        flutterParams.put("data", data)
        // The JSON becomes the params query of the Flutter route and is routed again by the scheme
        // manager.
        SchemeManager.instance.processUrl("mnyl://flutter/physical_assessment?params=$flutterParams")
      }else{
        val intent = Intent()
        // The bundle is attached only when both fields are non-empty, so a partial payload opens
        // the native screen with no value extra.
        if (data.isNotEmpty() && question.isNotEmpty()){
          val bundle = Bundle()
          bundle.putString("question", question)  //体力评估题目
          bundle.putString("data", data)          //体力评估答案
          intent.putExtra("value", bundle)
        }
        intent.action = "quanovo_map_test"
        intent.addCategory("quanovo_map_test_category")
        // NEW_TASK lets startActivity work when the context is not an Activity, such as an
        // application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
      }
    }

    return true
  }
  private fun logFitnessTest(s: String) {
    Log.d("scheme fitnessTest", s)
  }
  override fun getExpectedPath() = "/fitnessTest"
}
