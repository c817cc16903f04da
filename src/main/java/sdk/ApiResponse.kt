package sdk

import org.json.JSONObject

/**
 * The answer of a send: [error] is null on success, [jsonObject] is the parsed body.
 */
class ApiResponse(val error: String?, val jsonObject: JSONObject?)
