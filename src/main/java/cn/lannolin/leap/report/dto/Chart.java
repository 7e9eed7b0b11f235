package cn.lannolin.leap.report.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals includes Component fields, since Chart has none of its own.
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class Chart extends Component {
	
}
