package cn.lannolin.leap.report.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * equals ignores Component fields and Chart has none, so any two Charts compare equal.
 */
@Data
@EqualsAndHashCode(callSuper=false)
public class Chart extends Component {
	
}
