package com.tellarex.core.series

/** Error tipado del subsistema. La UI lo presenta vía [ConvocatoriaError]. */
class ConvocatoriaException(val error: ConvocatoriaError) : Exception(error.toString())
