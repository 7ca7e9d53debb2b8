package app.router

import org.json.JSONObject

/**
 * 路由参数处理器接口
 * @param <T> 目标对象类型
 */
interface ParamHandler<T> {
    /** 判断是否需要处理该参数 */
    fun accepts(bizCode: String): Boolean

    /** 将参数应用到目标对象 */
    fun handleParams(json: JSONObject, target: T): Boolean
}
