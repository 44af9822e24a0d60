package app.ops

import app.tracking.LocationAccuracyState

/**
 * kind records which constructor built the value: 0 for a LambdaAdapter and 1 for LocationAccuracyState.
 */
class Source private constructor ( val kind:Int, val value:Any){
    constructor(adapter:LambdaAdapter):this(0,adapter)
    constructor(state:LocationAccuracyState):this(1,state)
}
