package com.brilevex.viewer.map;

import java.util.List;

/**
 * Hears the operators an OperatorLoader has loaded; null means the load failed.
 */
interface NetworkSelectionListener {

	void onOperatorsLoaded(List<Operator> operators);

	void onOperatorLoaded(Operator operator);
}
