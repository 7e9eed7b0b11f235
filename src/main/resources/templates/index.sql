select i.index_name, i.uniqueness, listagg(c.column_name, ',') within group (order by c.column_position) column_names
from user_indexes i, user_ind_columns c
where c.index_name = i.index_name and c.table_name = i.table_name and i.table_name = '$PARAM$'
group by i.index_name, i.uniqueness
