/*
 * Decides whether a Recipe's outcome applies, given the JobResults collected for it. Condition
 * keys take the form TASK.fence, or TASK.fence.x.y for the CELLS_INFO and http_head_latency
 * fences, and the first segment selects which results a condition is checked against.
 * evaluateRecipe() first requires a result for every configured task, then maps each result
 * through ResultMapper, lets the two extract helpers narrow JSON array values to a single
 * property, and checks each value with evaluateCondition(), which sends > and < to
 * compareNumbers(). Matching conditions are combined with AND, matching exclusions with OR, and
 * the recipe fires only when the merged verdict is true.
 */
package com.welnevo

import java.util.LinkedHashSet
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "RecipeEvaluator"

class RecipeEvaluator(val resultMapper: ResultMapper) {

    fun evaluateRecipe(recipe: Recipe, jobResults: List<JobResult>): RecipeOutcome? {
        Logger.log(TAG, "evaluateRecipe() called with: recipe = $recipe, jobResults = ${jobResults.size}  ==> {${jobResults.map { it.taskId() }}}")
        //  Do not execute recipe if there are no snapshots to be evaluated
        if (jobResults.isEmpty()) {
            return null
        }
        if (recipe.exclusions.isEmpty() && recipe.conditions.isEmpty()) return null

        // The two distinctBy lists keep the first entry per task prefix and only feed the task
        // count below; the evaluation loops still walk the full conditions and exclusions lists.
        val validatedConditions = recipe.conditions.distinctBy { it.key.split(".")[0] }

        val validatedExclusions = recipe.exclusions.distinctBy { it.key.split(".")[0] }

        val combined = LinkedHashSet<Condition>().also {
            it.addAll(validatedConditions)
            it.addAll(validatedExclusions)
        }

        // Example: conditions WIFI.ssid and WIFI.rssi plus exclusion CELL.type reduce to prefixes
        // WIFI and CELL, so two tasks must report.
        val uniqueTaskConditions = combined.distinctBy { it.key.split(".")[0] }

        //Check if results available from conditions can be used
        val numberOfConfiguredTasks = uniqueTaskConditions.size
        // Prefixes are uppercased here, but taskId() is compared as returned, so results must
        // carry uppercase ids to count.
        val fences = uniqueTaskConditions.map { it.key.split(".")[0].uppercase() }
        var numberOfConfiguredTaskWithResults: Int = 0
        jobResults.distinctBy { it.taskId() }.forEach { jobResult ->
            if(fences.contains(jobResult.taskId())) {
                numberOfConfiguredTaskWithResults++
            }
        }

        // This counts distinct tasks, not matching results. Example: fences [WIFI, CELL] with
        // results WIFI, WIFI, CELL count 2, so the recipe is evaluated.
        if(numberOfConfiguredTaskWithResults != numberOfConfiguredTasks) {
            // Example: fences [WIFI, CELL] with only WIFI results count 1, so null is returned
            // before any condition is checked.
            return null
        }

        // Null means no condition or exclusion has matched a result yet, and the final merge
        // treats that as absent rather than failed.
        var exclusionPassed: Boolean? = null
        var conditionsPassed: Boolean? = null

        jobResults.forEach { jobResult ->
            Logger.log(TAG, "evaluateRecipe() called with: recipe = $recipe, jobResult = $jobResult")

            //For a GroupResult, map the first SubResult that passed, or else the first SubResult
            var groupResultHandler = jobResult
            if(groupResultHandler is GroupResult) {
                val subResult = groupResultHandler.subResults.find {
                    it.status?.passed == true
                }
                // An empty subResults list makes first() throw NoSuchElementException.
                groupResultHandler = subResult ?: groupResultHandler.subResults.first()
            }

            // The mapped result is looked up by the second key segment, the fence name.
            val mappedResult = resultMapper.map(groupResultHandler)
            Logger.log(TAG, "evaluateRecipe() using MappedResult = $mappedResult")

            recipe.conditions.forEach { condition ->
                //Iterate through the Conditions and find fences that match the taskId
                val split = condition.key.split(".")
                val configuredTaskId = split[0]
                // A key without a dot has no split[1] and throws IndexOutOfBoundsException here,
                // outside any catch.
                val fence = split[1]

                val taskId = jobResult.taskId()
                if (taskId == configuredTaskId.uppercase()) {
                    var valueToBeChecked = mappedResult[fence]
                    var conditionHandler = condition

                    // For these fences the looked-up value is a JSON array; the helper swaps in a
                    // single property and a condition rekeyed to it, or returns both inputs
                    // unchanged when nothing matches.
                    if(fence.startsWith("CELLS_INFO", true)) {
                        val pair = extractCellsInfo(split, valueToBeChecked, conditionHandler)
                        conditionHandler = pair.first
                        valueToBeChecked = pair.second
                    }

                    if(fence.startsWith("http_head_latency", true)) {
                        val pair = extractHttpLatency(split, valueToBeChecked, conditionHandler)
                        conditionHandler = pair.first
                        valueToBeChecked = pair.second
                    }

                    val result = evaluateCondition(conditionHandler, valueToBeChecked)
                    // Conditions are ANDed across every matching condition and every result with
                    // that task id, so one failing result vetoes the rest.
                    conditionsPassed = if (conditionsPassed == null) {
                        result
                    } else {
                        conditionsPassed!! && result
                    }
                }
            }

            recipe.exclusions.forEach { exclusion ->
                //Iterate through the Conditions and find fences that match the taskId
                val split = exclusion.key.split(".")
                val configuredTaskId = split[0]
                val fence = split[1]

                val taskId = jobResult.taskId()
                if (taskId == configuredTaskId.uppercase()) {
                    var valueToBeChecked = mappedResult[fence]
                    var conditionHandler = exclusion

                    if(fence.startsWith("CELLS_INFO", true)) {
                        val pair = extractCellsInfo(split, valueToBeChecked, conditionHandler)
                        conditionHandler = pair.first
                        valueToBeChecked = pair.second
                    }

                    if(fence.startsWith("http_head_latency", true)) {
                        val pair = extractHttpLatency(split, valueToBeChecked, conditionHandler)
                        conditionHandler = pair.first
                        valueToBeChecked = pair.second
                    }

                    val result = evaluateCondition(conditionHandler, valueToBeChecked)
                    // Exclusions are ORed instead, so a single matching exclusion that evaluates
                    // true makes exclusionPassed true.
                    exclusionPassed = if (exclusionPassed == null) {
                        result
                    } else {
                        exclusionPassed!! || result
                    }
                }
            }
        }

        // If only one side matched anything, its value decides alone; if both matched, both must
        // be true. Example: conditions true and exclusions false give false, so null is returned.
        conditionsPassed = if (conditionsPassed == null) {
            exclusionPassed
        } else if (exclusionPassed == null) {
            conditionsPassed
        } else {
            exclusionPassed == true && conditionsPassed!! == true
        }

        return if (conditionsPassed == true) {
            recipe.outcome
        } else {
            null
        }
    }

    //returns Pair(<Condition with adjusted fence>, <value as extracted from results>)
    fun extractHttpLatency(split: List<String>, valueToBeChecked: Any?, conditionHandler: Condition): Pair<Condition, Any?> {
        // Key segment 2 is parsed as the wanted endpoint_type and segment 3 names the property to
        // return; the first array object whose endpoint_type equals it wins.
        var condition = conditionHandler
        var value = valueToBeChecked
        try {
            val endpointTypeToBeFound = Integer.parseInt(split[2])
            val propertyToBeReturned = split[3]

                // A null value becomes the text null, which JSONArray rejects with JSONException,
                // leaving the inputs unchanged.
                val jsonArray = JSONArray(value.toString())
                var i = 0
                var size = jsonArray.length()
                if (size > 0) {
                    do {
                        val json = jsonArray.get(i) as JSONObject
                        // json.get returns the stored type, so an endpoint_type that is not an Int
                        // throws ClassCastException, which none of the catches below handle.
                        val endpointType = json.get("endpoint_type") as Int
                        if(endpointType == endpointTypeToBeFound) {
                            value = json.get(propertyToBeReturned)
                            condition = Condition(propertyToBeReturned, condition.operator, condition.value)
                            break
                        }

                        i++
                    } while (i < size)
                }

        } catch (e: IndexOutOfBoundsException) {
            Logger.logException(TAG, e)
        } catch (e: JSONException) {
            Logger.logException(TAG, e)
        } catch (e: NumberFormatException) {
            Logger.logException(TAG, e)
        }

        // On a caught exception or no match, the original condition and value come back untouched,
        // since both are only reassigned together on a match.
        return Pair(condition, value)
    }

    //returns Pair(<Condition with adjusted fence>, <value as extracted from results>)
    fun extractCellsInfo(split: List<String>, valueToBeChecked: Any?, conditionHandler: Condition): Pair<Condition, Any?> {
        // Segment 2 is the cell type, matched case-sensitively against each entry's type, and only
        // entries with registered true qualify; segment 3 names the property returned.
        var condition = conditionHandler
        var value = valueToBeChecked
        try {
            val cellTypeToBeFound = split[2]
            val propertyName = split[3]

            val jsonArray = JSONArray(value.toString())
            var i = 0
            var size = jsonArray.length()
            if (size > 0) {
                do {
                    // Each element is re-parsed from its text, and getBoolean or getString throw
                    // JSONException for missing keys, which ends the search with the inputs
                    // returned.
                    val json = JSONObject(jsonArray.get(i).toString())
                    val isRegistered = json.getBoolean("registered")
                    if(isRegistered && json.getString("type") == cellTypeToBeFound) {
                        //Found value
                        condition = Condition(propertyName, condition.operator, condition.value)
                        value = json.get(propertyName)
                        break
                    }

                    i++
                } while (i < size)
            }
        } catch (e: IndexOutOfBoundsException) {
            Logger.logException(TAG, e)
        } catch (e: JSONException) {
            Logger.logException(TAG, e)
        }

        return Pair(condition, value)
    }

    /**
     * Parses both sides from their text and compares them as Int when both parse as Int, otherwise
     * as Float when both parse as Float; it returns false for operators other than > and <.
     */
    fun compareNumbers(condition: Condition, value: Any?): Boolean {
        var valueInt: Int? = null
        var valueFloat: Float? = null

        // Integers are tested before floats, so "3" is read as Int and also as Float. "3" against
        // "2.5" then compares as floats.
        if (isInteger(value)) {
            valueInt = value.toString().toIntOrNull()
            valueFloat = value.toString().toFloatOrNull()
        } else if (isFloat(value)) {
            valueFloat = value.toString().toFloatOrNull()
        } else {
            Logger.log(TAG, "$value is not a number, can't compare")
            return false
        }

        var conditionValueInt: Int? = null
        var conditionValueFloat: Float? = null
        if (isInteger(condition.value)) {
            conditionValueInt = condition.value.toString().toIntOrNull()
            conditionValueFloat = condition.value.toString().toFloatOrNull()
        } else if (isFloat(condition.value)) {
            conditionValueFloat = condition.value.toString().toFloatOrNull()
        } else {
            Logger.log(TAG, "${condition.value} is not a number, can't compare")
        }

        // An unparsable condition value only logs above; with both condition numbers null, the
        // else branch below returns false.
        val result =
            if (valueInt != null && conditionValueInt != null) {
                when (condition.operator) {
                    ">" -> valueInt > conditionValueInt
                    "<" -> valueInt < conditionValueInt
                    else -> {
                        Logger.log(TAG, "${condition.operator} can't be used to compare $valueInt and $conditionValueInt")
                        return false
                    }
                }
            } else if (valueFloat != null && conditionValueFloat != null) {
                // Example: value 3000000000 fails toIntOrNull but parses as Float, so against
                // condition 5 it compares 3.0E9 > 5.0 as floats.
                when (condition.operator) {
                    ">" -> valueFloat > conditionValueFloat
                    "<" -> valueFloat < conditionValueFloat
                    else -> {
                        Logger.log(TAG, "${condition.operator} can't be used to compare $valueInt and $conditionValueInt")
                        return false
                    }
                }
            } else {
                Logger.log(TAG, "${condition.value} and $value have different types. Comparison not implemented.")
                return false
            }
        Logger.log(TAG, "Is $value ${condition.operator} ${condition.value} = $result")
        return result
    }

    /**
     * A null value fails every operator. = and != compare text, so Int 5 and "5.0" are unequal.
     * contained and in both test whether the value's text contains the condition's text. > and <
     * go to compareNumbers, and any other operator yields false.
     */
    fun evaluateCondition(condition: Condition, value: Any?): Boolean {
        if(value == null) {
            Logger.log(TAG, "value is null. Returning false")
            return false
        }

        val result = when (condition.operator) {
            "=" -> value.toString() == condition.value.toString()
            "!=" -> value.toString() != condition.value.toString()
            "contained", "in" -> {
                //Handle when the value is supposed to contain our condition value
                value.toString().contains(condition.value.toString())
            }
            ">", "<" -> {
                compareNumbers(condition, value)
            }
            else -> {
                false
            }
        }

        Logger.log(TAG, "Is $value ${condition.operator} ${condition.value} = $result")
        return result
    }

    /**
     * Both checks parse the value's text, so isFloat is also true for any integer text and both
     * are false for null.
     */
    fun isInteger(value: Any?): Boolean {
        return value?.toString()?.toIntOrNull() != null
    }

    fun isFloat(value: Any?): Boolean {
        return value?.toString()?.toFloatOrNull() != null
    }
}
